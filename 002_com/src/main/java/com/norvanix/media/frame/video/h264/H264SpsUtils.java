/*
 * Converts H.264 sequence parameter sets between the SeqParameterSet object form and escaped NAL
 * bytes. Parsing first strips emulation prevention bytes with convertNalToRbsp. A BitReader then
 * reads the header, the profile-dependent chroma and scaling-list fields, picture order count,
 * size, cropping and optional VUI and HRD groups. Encoding writes the same fields in the same
 * order with a BitWriter into a scratch RBSP array, adds trailing bits, inserts emulation
 * prevention bytes with convertRbspToNal and returns a trimmed copy. Each write method must keep
 * exactly the field order and conditions of its parse counterpart, so changing one side means
 * changing the other.
 */
package com.norvanix.media.frame.video.h264;

import com.norvanix.media.utils.BitReader;
import com.norvanix.media.utils.BitWriter;
import com.norvanix.media.utils.BitstreamException;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPS encoding and parsing utils
 *
 */

public class H264SpsUtils
{

    /** Class logger */
    private final static Logger LOG = LoggerFactory.getLogger(H264SpsUtils.class);

    /**
     * When aspectRatioIdc equals this value, the VUI carries explicit 16-bit sarWidth and
     * sarHeight fields; both the reader and the writer test it.
     */
    static final int EXTENDED_SAR = 255;

    /**
     * Encode SPS to NAL data
     *
     * @param sps seq parameter set object
     * @return encoded sps
     */
    public static byte[] encodeSps(SeqParameterSet sps) {
        // The configured default size is only a starting figure; encodeSpsWithSize scales it
        // separately for the NAL and RBSP buffers.
        return encodeSpsWithSize(sps, Settings.H264_SPS_DEFAULT_SIZE.getValue());
    }

    /**
     * Encode SPS to NAL data
     *
     * @param sps seq parameter set object
     * @param start start buffer size
     * @return encoded sps
     */
    public static byte[] encodeSpsWithSize(SeqParameterSet sps, int start) {
        // The escaped NAL can be longer than the RBSP because of inserted 0x03 bytes; if it does
        // not fit here, convertRbspToNal returns null and this method throws a RuntimeException.
        byte[] buffer = new byte[start * Settings.H264_SPS_BUFF_SCALE.getValue()];
        byte[] rbsp = new byte[start * Settings.H264_SPS_RBSP_SCALE.getValue()];

        // The writer fills rbsp from the start, and getBytesWritten later gives the used length.
        BitWriter out = new BitWriter(rbsp);

        // set forbidden zero bit
        out.writeBit(0);

        // NAL header: nal_ref_idc and nal_unit_type
        out.writeBits(sps.nalRefIdc, 2);
        // With nalRefIdc 3 and nalUnitType 7, the first byte becomes bits 0 11 00111, which is
        // 0x67; parseSps reads back the same three fields in this order.
        out.writeBits(sps.nalUnitType, 5);
        try {
            // A BitstreamException raised while writing the fields or trailing bits is rethrown as
            // an unchecked RuntimeException.
            writeSpsFields(out, sps);

            // After the trailing bits the stream ends on a byte boundary, so getBytesWritten
            // covers every written bit.
            writeRbspTrailingBits(out);
        } catch (BitstreamException e) {
            throw new RuntimeException("Failed to write sps rbsp", e);
        }

        // The single returned element is the escaped length; null means the output buffer filled
        // up before all RBSP bytes were copied.
        int[] outputSize = convertRbspToNal(rbsp, out.getBytesWritten(), buffer);
        if (outputSize == null) {
            throw new RuntimeException("Failed to convert rbsp to nal");
        }
        // buffer is oversized, so only the first outputSize[0] bytes are returned.
        final byte[] nal = new byte[outputSize[0]];
        System.arraycopy(buffer, 0, nal, 0, nal.length);
        return nal;
    }

    /**
     * Parse NAL data
     *
     * @param nalData encoded NAL data
     * @return SPS
     */
    public static SeqParameterSet parseSps(final byte[] nalData)
    {
        int i;

        // Conversion only drops bytes, so the RBSP never exceeds the NAL length and this doubled
        // buffer always has room.
        int rbspSize = nalData.length * 2;
        byte[] rbspData = new byte[rbspSize];

        //convert NAL data to RBSP data
        int[] inOutSize = convertNalToRbsp(nalData, rbspData);

        // null means an invalid escape sequence, such as 00 00 followed by 00, 01 or 02; the hex
        // dump of the input goes into the message.
        if (inOutSize == null) {
            throw new RuntimeException("Failed to convert nal to rbsp, " + HexUtil.toHex(nalData));
        }

        //create byte array with proper size
        final byte[] rbsp = new byte[inOutSize[1]];
        // inOutSize[1] is the number of RBSP bytes produced, so the reader sees no unused zero
        // tail.
        System.arraycopy(rbspData, 0, rbsp, 0, rbsp.length);

        BitReader in = new BitReader(rbsp);

        final SeqParameterSet sps = new SeqParameterSet();

        //according to spec forbidden_zero_bit = 0
        in.readBit();
        // The forbidden bit just read is discarded without a check; these two fields complete the
        // first byte.
        sps.nalRefIdc = in.readBits(2);
        sps.nalUnitType = in.readBits(5);
        sps.profileIdc = in.readBits(8);
        // This is the value kept when the profile carries no chroma_format_idc; the listed
        // profiles below overwrite it from the stream.
        sps.chromaFormatIdc = 1;
        sps.constraintSet0Flag = in.readBit();
        sps.constraintSet1Flag = in.readBit();
        sps.constraintSet2Flag = in.readBit();
        sps.constraintSet3Flag = in.readBit();
        sps.constraintSet4Flag = in.readBit();
        sps.constraintSet5Flag = in.readBit();
        // reserved
        in.skipBits(2);
        sps.levelIdc =  in.readBits(8);
        sps.seqParameterSetId = in.readExpGolomb();

        switch (sps.profileIdc) {
            // Only these profile_idc values carry chroma format, bit depths, transform bypass and
            // scaling matrices; any other profile goes straight on to log2MaxFrameNumMinus4.
            case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128:
            case 138:
            case 139:
            case 134:
                sps.chromaFormatIdc = in.readExpGolomb();
                if (sps.chromaFormatIdc == 3) {
                    sps.separateColourPlaneFlag = in.readBit();
                }
                sps.bitDepthLumaMinus8 = in.readExpGolomb();
                sps.bitDepthChromaMinus8 = in.readExpGolomb();
                sps.qpprimeYZeroTransformBypassFlag = in.readBit();
                sps.seqScalingMatrixPresentFlag = in.readBit();
                if (sps.seqScalingMatrixPresentFlag > 0) {
                    // The first 6 lists are 4x4 with 16 coefficients and the rest are 8x8 with 64.
                    // With chromaFormatIdc 1, i runs 0 to 7, so lists 6 and 7 land in
                    // scalingList8x8[0] and [1]; with 3, all six 8x8 slots are used.
                    int n = (sps.chromaFormatIdc != 3) ? 8 : 12;
                    sps.seqScalingListPresent = new int[12];
                    sps.useDefaultScalingMatrix4x4 = new int[6];
                    sps.useDefaultScalingMatrix8x8 = new int[6];
                    sps.scalingList4x4 = new int[6][16];
                    sps.scalingList8x8 = new int[6][64];
                    for (i = 0; i < n; i++) {
                        sps.seqScalingListPresent[i] = in.readBit();
                        if (sps.seqScalingListPresent[i] > 0) {
                            if (i < 6) {
                                // parseScalingList returns 1 when the stream signals the default
                                // matrix, and 0 otherwise.
                                sps.useDefaultScalingMatrix4x4[i] = parseScalingList(in,
                                                sps.scalingList4x4[i], 16);
                            } else {
                                sps.useDefaultScalingMatrix8x8[i - 6] = parseScalingList(in,
                                        sps.scalingList8x8[i - 6], 64);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        sps.log2MaxFrameNumMinus4 = in.readExpGolomb();
        sps.picOrderCntType = in.readExpGolomb();
        // Type 0 carries only the LSB length, type 1 carries the offset cycle, and any other type
        // carries neither.
        if (sps.picOrderCntType == 0) {
            sps.log2MaxPocLsbMinus4 = in.readExpGolomb();
        } else if (sps.picOrderCntType == 1) {
            // offsetForRefFrame is allocated only for type 1, and writeSpsFields reads it only in
            // that case.
            sps.offsetForRefFrame = new int[256];
            sps.deltaPicOrderAlwaysZeroFlag = in.readBit();
            sps.offsetForNonRefPic = in.readSignedExpGolomb();
            sps.offsetForTopToBottomField = in.readSignedExpGolomb();
            sps.numRefFramesInPicOrderCntCycle = in.readExpGolomb();
            // The count is checked before the loop, so a value above the 256 slots makes the
            // method throw a RuntimeException with the value in the message, instead of writing
            // past the array.
            if (sps.numRefFramesInPicOrderCntCycle < 0
                    || sps.numRefFramesInPicOrderCntCycle > sps.offsetForRefFrame.length) {
                throw new RuntimeException("Invalid num_ref_frames_in_pic_order_cnt_cycle "
                        + sps.numRefFramesInPicOrderCntCycle + " in sps");
            }

            for (i = 0; i < sps.numRefFramesInPicOrderCntCycle; i++) {
                sps.offsetForRefFrame[i] = in.readSignedExpGolomb();
            }
        }
        sps.maxNumRefFrames = in.readExpGolomb();
        sps.gapsInFrameNumAllowedFlag = in.readBit();
        // Width and height are kept as coded, minus one, with no conversion to pixels.
        sps.picWidthInMbsMinus1 = in.readExpGolomb();
        sps.picHeightInMapUnitsMinus1 = in.readExpGolomb();
        sps.frameMbsOnlyFlag = in.readBit();

        // mbAdaptiveFrameFieldFlag is present only when frames may be field-coded; otherwise it
        // keeps its current value.
        if (sps.frameMbsOnlyFlag == 0) {
            sps.mbAdaptiveFrameFieldFlag = in.readBit();
        }

        sps.direct8x8InferenceFlag = in.readBit();
        sps.frameCroppingFlag = in.readBit();

        if (sps.frameCroppingFlag > 0) {
            sps.frameCropLeftOffset = in.readExpGolomb();
            sps.frameCropRightOffset = in.readExpGolomb();
            sps.frameCropTopOffset = in.readExpGolomb();
            sps.frameCropBottomOffset = in.readExpGolomb();
        }

        sps.vuiParametersPresentFlag = in.readBit();
        if (sps.vuiParametersPresentFlag > 0) {
            // vuiParameters is assigned here only when the flag is set, so callers must check
            // vuiParametersPresentFlag before reading it.
            sps.vuiParameters = new H264VuiParameters();
            parseVuiParameters(in, sps);
        }
        return sps;
    }

    /**
     * Write SPS fields.
     */
    private static void writeSpsFields(BitWriter out, SeqParameterSet sps) {
        // Starts at profile_idc, after the header bits the caller wrote, and writes stored values
        // with no range checks. Each conditional group must match parseSps exactly, or a round
        // trip misreads every later field.
        int i;
        out.writeBits(sps.profileIdc, 8);
        out.writeBit(sps.constraintSet0Flag);
        out.writeBit(sps.constraintSet1Flag);
        out.writeBit(sps.constraintSet2Flag);
        out.writeBit(sps.constraintSet3Flag);
        out.writeBit(sps.constraintSet4Flag);
        out.writeBit(sps.constraintSet5Flag);
        // reserved
        out.writeBits(0L, 2);
        out.writeBits(sps.levelIdc, 8);
        out.writeUe(sps.seqParameterSetId);

        switch (sps.profileIdc) {
            // This profile list must match the list in parseSps, or the optional fields are
            // written where the reader does not expect them.
            case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128:
            case 138:
            case 139:
            case 134:
                out.writeUe(sps.chromaFormatIdc);
                if (sps.chromaFormatIdc == 3) {
                    out.writeBit(sps.separateColourPlaneFlag);
                }
                out.writeUe(sps.bitDepthLumaMinus8);
                out.writeUe(sps.bitDepthChromaMinus8);
                out.writeBit(sps.qpprimeYZeroTransformBypassFlag);
                out.writeBit(sps.seqScalingMatrixPresentFlag);
                if (sps.seqScalingMatrixPresentFlag > 0) {
                    // 12 lists are written when chromaFormatIdc is 3, as parseSps reads; otherwise
                    // 8.
                    int n = (sps.chromaFormatIdc != 3) ? 8 : 12;
                    for (i = 0; i < n; i++) {
                        // Needs seqScalingListPresent, scalingList4x4, scalingList8x8 and both
                        // useDefault arrays filled for n entries; parseSps allocates them only
                        // when the matrix flag is set.
                        out.writeBit(sps.seqScalingListPresent[i]);
                        if (sps.seqScalingListPresent[i] > 0) {
                            if (i < 6) {
                                writeScalingList(out, sps.scalingList4x4[i], 16, sps.useDefaultScalingMatrix4x4[i]);
                            } else {
                                writeScalingList(out, sps.scalingList8x8[i - 6], 64, sps.useDefaultScalingMatrix8x8[i - 6]);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        out.writeUe(sps.log2MaxFrameNumMinus4);
        out.writeUe(sps.picOrderCntType);
        if (sps.picOrderCntType == 0) {
            out.writeUe(sps.log2MaxPocLsbMinus4);
        } else if (sps.picOrderCntType == 1) {
            out.writeBit(sps.deltaPicOrderAlwaysZeroFlag);
            out.writeSe(sps.offsetForNonRefPic);
            out.writeSe(sps.offsetForTopToBottomField);
            out.writeUe(sps.numRefFramesInPicOrderCntCycle);
            // offsetForRefFrame must hold at least numRefFramesInPicOrderCntCycle entries.
            for (i = 0; i < sps.numRefFramesInPicOrderCntCycle; i++) {
                out.writeSe(sps.offsetForRefFrame[i]);
            }
        }
        out.writeUe(sps.maxNumRefFrames);
        out.writeBit(sps.gapsInFrameNumAllowedFlag);
        out.writeUe(sps.picWidthInMbsMinus1);
        out.writeUe(sps.picHeightInMapUnitsMinus1);
        out.writeBit(sps.frameMbsOnlyFlag);
        if (sps.frameMbsOnlyFlag == 0) {
            out.writeBit(sps.mbAdaptiveFrameFieldFlag);
        }
        out.writeBit(sps.direct8x8InferenceFlag);
        out.writeBit(sps.frameCroppingFlag);
        if (sps.frameCroppingFlag > 0) {
            out.writeUe(sps.frameCropLeftOffset);
            out.writeUe(sps.frameCropRightOffset);
            out.writeUe(sps.frameCropTopOffset);
            out.writeUe(sps.frameCropBottomOffset);
        }
        out.writeBit(sps.vuiParametersPresentFlag);
        if (sps.vuiParametersPresentFlag > 0) {
            // Needs vuiParameters to be non-null whenever the present flag is set.
            writeVuiParameters(out, sps);
        }
    }

    /**
     * Write VUI parameters to stream.
     */
    static void writeVuiParameters(BitWriter out, SeqParameterSet sps) {
        // Writes in the same order as parseVuiParameters; every optional group follows its own
        // presence flag, and fields of an absent group are not written.
        out.writeBit(sps.vuiParameters.aspectRatioInfoPresent);
        if (sps.vuiParameters.aspectRatioInfoPresent > 0) {
            out.writeBits(sps.vuiParameters.aspectRatioIdc, 8);
            if (sps.vuiParameters.aspectRatioIdc == EXTENDED_SAR) {
                out.writeBits(sps.vuiParameters.sarWidth, 16);
                out.writeBits(sps.vuiParameters.sarHeight, 16);
            }
        }
        out.writeBit(sps.vuiParameters.overscanInfoPresent);
        if (sps.vuiParameters.overscanInfoPresent > 0) {
            out.writeBit(sps.vuiParameters.overscanAppropriate);
        }
        out.writeBit(sps.vuiParameters.videoSignalTypePresent);
        if (sps.vuiParameters.videoSignalTypePresent > 0) {
            out.writeBits(sps.vuiParameters.videoFormat, 3);
            out.writeBit(sps.vuiParameters.videoFullRange);
            out.writeBit(sps.vuiParameters.colourDescriptionPresent);
            if (sps.vuiParameters.colourDescriptionPresent > 0) {
                out.writeBits(sps.vuiParameters.colourPrimaries, 8);
                out.writeBits(sps.vuiParameters.transferCharacteristics, 8);
                out.writeBits(sps.vuiParameters.matrixCoefficients, 8);
            }
        }
        out.writeBit(sps.vuiParameters.chromaLocInfoPresent);
        if (sps.vuiParameters.chromaLocInfoPresent > 0) {
            out.writeUe(sps.vuiParameters.chromaSampleLocTypeTop);
            out.writeUe(sps.vuiParameters.chromaSampleLocTypeBottom);
        }
        out.writeBit(sps.vuiParameters.timingInfoPresent);
        if (sps.vuiParameters.timingInfoPresent > 0) {
            // Both timing fields take a full 32 bits each, unlike the Exp-Golomb fields around
            // them.
            out.writeBits(sps.vuiParameters.numUnitsInTick, 32);
            out.writeBits(sps.vuiParameters.timeScale, 32);
            out.writeBit(sps.vuiParameters.fixedFrameRate);
        }
        out.writeBit(sps.vuiParameters.nalHrdParametersPresent);
        if (sps.vuiParameters.nalHrdParametersPresent > 0) {
            // nalHrdParameters, and vclHrdParameters below, must be non-null when their flag is
            // set; parseVuiParameters creates them only in that case.
            writeHrdParameters(out, sps.nalHrdParameters);
        }
        out.writeBit(sps.vuiParameters.vclHrdParametersPresent);
        if (sps.vuiParameters.vclHrdParametersPresent > 0) {
            writeHrdParameters(out, sps.vclHrdParameters);
        }
        // lowDelayHrdFlag exists only when at least one HRD group is present, which matches the
        // condition in the parser.
        if (sps.vuiParameters.nalHrdParametersPresent > 0 ||
                sps.vuiParameters.vclHrdParametersPresent > 0) {
            out.writeBit(sps.vuiParameters.lowDelayHrdFlag);
        }
        out.writeBit(sps.vuiParameters.picStructPresent);
        out.writeBit(sps.vuiParameters.bitstreamRestrictionPresent);
        if (sps.vuiParameters.bitstreamRestrictionPresent > 0) {
            out.writeBit(sps.vuiParameters.motionVectorsOverPicBoundaries);
            out.writeUe(sps.vuiParameters.maxBytesPerPicDenom);
            out.writeUe(sps.vuiParameters.maxBitsPerMbDenom);
            out.writeUe(sps.vuiParameters.log2MaxMvLengthHorizontal);
            out.writeUe(sps.vuiParameters.log2MaxMvLengthVertical);
            out.writeUe(sps.vuiParameters.maxNumReorderFrames);
            out.writeUe(sps.vuiParameters.maxDecFrameBuffering);
        }
    }

    /**
     * Write HRD parameters to stream.
     */
    static void writeHrdParameters(BitWriter out, H264HrdParameters hrd) {
        int i;
        // cpbCnt holds the count minus one, so the loop writes cpbCnt + 1 entries; cpbCnt 0 writes
        // one triple, and the 32-slot arrays allow at most 31.
        out.writeUe(hrd.cpbCnt);
        out.writeBits(hrd.bitRateScale, 4);
        out.writeBits(hrd.cpbSizeScale, 4);
        for (i = 0; i <= hrd.cpbCnt; i++) {
            out.writeUe(hrd.bitRateValue[i]);
            out.writeUe(hrd.cpbSizeValue[i]);
            out.writeBit(hrd.cbrFlag[i]);
        }
        // The four delay and offset lengths are fixed 5-bit fields.
        out.writeBits(hrd.initialCpbRemovalDelayLength, 5);
        out.writeBits(hrd.cpbRemovalDelayLength, 5);
        out.writeBits(hrd.dpbOutputDelayLength, 5);
        out.writeBits(hrd.timeOffsetLength, 5);
    }

    /**
     * Write scaling list with delta values.
     */
    public static void writeScalingList(BitWriter out, int[] sl, int sz, int useDefault) {
        // Each coefficient is written as a signed delta from the previous one, starting from 8.
        // Writing stops once the value just coded is 0, and parseScalingList then repeats the last
        // value to the end.
        int last = 8;
        int next = 8;
        int j;
        for (j = 0; j < sz; j++) {
            if (next != 0) {
                next = sl[j];
                // With useDefault set, the first delta is 0 - 8 = -8, next becomes 0 and nothing
                // else is written; the parser decodes this as the default-matrix signal.
                if (useDefault > 0) {
                    next = 0;
                }
                // Java's % keeps the sign, so -8 stays -8; the parser adds 256 before its own
                // modulo, so deltas in either direction decode back to 0..255.
                out.writeSe((next - last) % 256);
            }
            // last tracks the stored list even after writing stops, but it matters only while next
            // is nonzero.
            last = sl[j];
        }
    }
    
    public static void writeRbspTrailingBits(BitWriter out) {
        // Writes a stop bit of 1, then zeros up to the byte boundary. After 13 bits, for example,
        // one 1 and two 0s give 16 bits; if the 1 lands on a boundary, no zeros follow.
        out.writeBit(1);
        while (!out.isByteAligned()) {
            out.writeBit(0);
        }
    }

    /**
     * Converts RBSP to NAL
     *
     * @param rbspData byte array with RBSP
     * @param rbspDataSize rbsp length
     * @param nal byte array to put NAL
     * @return array containing NAL size
     */
    static int[] convertRbspToNal(byte[] rbspData, int rbspDataSize, byte[] nal)
    {
        // nal's capacity limits the output; each loop pass writes exactly one byte, either a
        // copied byte or an inserted 0x03.
        int nalSize = nal.length;
        int i = 0, j = 0;
        int zeroByteCount = 0;


        while (i < rbspDataSize)
        {
            if (j >= nalSize)
            {
                // The space check runs before every write, including inserted bytes, so a full
                // buffer returns null rather than a truncated NAL.
                return null;
            }
            // Masking with 0xFC leaves 0 only for 0x00 to 0x03. For RBSP 00 00 01, the output is
            // 00 00 03 01: the inserted byte resets the count, i does not advance, and the next
            // pass copies the 01.
            if (zeroByteCount == 2 && (rbspData[i] & 0xFC) <= 0)
            {// byte 0x00-0x03 after two zero bytes, insert emulation prevention byte 0x03
                nal[j ++] = 0x03;
                zeroByteCount = 0;
                continue;
            }
            nal[j] = rbspData[i];
            // Only consecutive zero bytes count toward the two needed to trigger an insert; any
            // nonzero byte resets the count.
            if (rbspData[i] == 0)
            {
                zeroByteCount++;
            } else
            {
                zeroByteCount = 0;
            }
            ++i;
            ++j;
        }

        // The one element is the number of NAL bytes written into nal.
        return new int[]{j};
    }

    /**
     * Parse scaling list and calculate final value weight list
     */
    public static int parseScalingList(BitReader in, int[] sl, int size) {
        // Decodes deltas written by writeScalingList, starting from 8. Once a decoded value is 0
        // no more bits are read, and each remaining entry repeats the previous one.
        int scale = 8;
        int next = 8;
        boolean first = false;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                // Wraps the sum into 0..255: scale 8 with delta -10 gives (8 - 10 + 256) % 256 =
                // 254.
                next = ((scale + in.readSignedExpGolomb()) + 256) % 256;
                // first can stay true only if the very first decoded value is 0; a later nonzero
                // read at j > 0 sets it false, and a later 0 stops all further updates.
                first = j == 0 && next == 0;
            }
            sl[j] = next == 0 ? scale : next;
            scale = sl[j];
        }
        // 1 signals the default matrix; sl then holds all 8s, not the default table.
        return first ? 1 : 0;
    }

    /**
     * Parse VUI parameters from stream.
     */
    static void parseVuiParameters(BitReader in, SeqParameterSet sps) {
        // Needs sps.vuiParameters to be allocated before the call. Fields are read in the same
        // order writeVuiParameters writes them, and fields of an absent group keep their prior
        // values.
        sps.vuiParameters.aspectRatioInfoPresent = in.readBit();
        if (sps.vuiParameters.aspectRatioInfoPresent > 0) {
            sps.vuiParameters.aspectRatioIdc = in.readBits(8);
            if (sps.vuiParameters.aspectRatioIdc == EXTENDED_SAR) {
                sps.vuiParameters.sarWidth = in.readBits(16);
                sps.vuiParameters.sarHeight = in.readBits(16);
            }
        }
        sps.vuiParameters.overscanInfoPresent = in.readBit();
        if (sps.vuiParameters.overscanInfoPresent > 0) {
            sps.vuiParameters.overscanAppropriate = in.readBit();
        }
        sps.vuiParameters.videoSignalTypePresent = in.readBit();
        if (sps.vuiParameters.videoSignalTypePresent > 0) {
            sps.vuiParameters.videoFormat = in.readBits(3);
            sps.vuiParameters.videoFullRange = in.readBit();
            sps.vuiParameters.colourDescriptionPresent = in.readBit();
            if (sps.vuiParameters.colourDescriptionPresent > 0) {
                sps.vuiParameters.colourPrimaries = in.readBits(8);
                sps.vuiParameters.transferCharacteristics = in.readBits(8);
                sps.vuiParameters.matrixCoefficients = in.readBits(8);
            }
        }
        sps.vuiParameters.chromaLocInfoPresent = in.readBit();
        if (sps.vuiParameters.chromaLocInfoPresent > 0) {
            sps.vuiParameters.chromaSampleLocTypeTop = in.readExpGolomb();
            sps.vuiParameters.chromaSampleLocTypeBottom = in.readExpGolomb();
        }
        sps.vuiParameters.timingInfoPresent = in.readBit();
        if (sps.vuiParameters.timingInfoPresent > 0) {
            sps.vuiParameters.numUnitsInTick = in.readBits(32);
            sps.vuiParameters.timeScale = in.readBits(32);
            sps.vuiParameters.fixedFrameRate = in.readBit();
        }
        sps.vuiParameters.nalHrdParametersPresent = in.readBit();
        if (sps.vuiParameters.nalHrdParametersPresent > 0) {
            // A new HRD object is created for each group present; an absent group leaves its field
            // untouched.
            sps.nalHrdParameters = new H264HrdParameters();
            parseHrdParameters(in, sps.nalHrdParameters);
        }
        sps.vuiParameters.vclHrdParametersPresent = in.readBit();
        if (sps.vuiParameters.vclHrdParametersPresent > 0) {
            sps.vclHrdParameters = new H264HrdParameters();
            parseHrdParameters(in, sps.vclHrdParameters);
        }
        if (sps.vuiParameters.nalHrdParametersPresent > 0 ||
                sps.vuiParameters.vclHrdParametersPresent > 0) {
            sps.vuiParameters.lowDelayHrdFlag = in.readBit();
        }
        sps.vuiParameters.picStructPresent = in.readBit();
        sps.vuiParameters.bitstreamRestrictionPresent = in.readBit();
        if (sps.vuiParameters.bitstreamRestrictionPresent > 0) {
            sps.vuiParameters.motionVectorsOverPicBoundaries = in.readBit();
            sps.vuiParameters.maxBytesPerPicDenom = in.readExpGolomb();
            sps.vuiParameters.maxBitsPerMbDenom = in.readExpGolomb();
            sps.vuiParameters.log2MaxMvLengthHorizontal = in.readExpGolomb();
            sps.vuiParameters.log2MaxMvLengthVertical = in.readExpGolomb();
            sps.vuiParameters.maxNumReorderFrames = in.readExpGolomb();
            sps.vuiParameters.maxDecFrameBuffering = in.readExpGolomb();
        }
    }

    /**
     * Parse HRD parameters from stream.
     */
    static void parseHrdParameters(BitReader in, H264HrdParameters hrd) {
        int i;
        // cpbCnt must fit the 32-slot arrays, so 0 to 31 pass and anything else throws before the
        // arrays are filled.
        hrd.cpbCnt = in.readExpGolomb();
        if (hrd.cpbCnt < 0 || hrd.cpbCnt >= hrd.bitRateValue.length
                || hrd.cpbCnt >= hrd.cpbSizeValue.length || hrd.cpbCnt >= hrd.cbrFlag.length) {
            throw new RuntimeException("Invalid cpb_cnt_minus1 " + hrd.cpbCnt + " in hrd parameters");
        }
        hrd.bitRateScale = in.readBits(4);
        hrd.cpbSizeScale = in.readBits(4);
        // The loop is inclusive, so cpbCnt + 1 entries are read.
        for (i = 0; i <= hrd.cpbCnt; i++) {
            hrd.bitRateValue[i] = in.readExpGolomb();
            hrd.cpbSizeValue[i] = in.readExpGolomb();
            hrd.cbrFlag[i] = in.readBit();
        }
        hrd.initialCpbRemovalDelayLength = in.readBits(5);
        hrd.cpbRemovalDelayLength = in.readBits(5);
        hrd.dpbOutputDelayLength = in.readBits(5);
        hrd.timeOffsetLength = in.readBits(5);
    }

    /**
     * Converts NAL data to RBSP
     *
     * @param nalData byte array with NAL data
     * @param rbspData byte array to put RBSP
     * @return  array containing processed NAL size and RBSP size
     */
    static int[] convertNalToRbsp(byte[] nalData, byte[] rbspData)
    {
        // Removes emulation prevention bytes. After two zero bytes, a value of 00, 01 or 02 is
        // rejected with null, and a 0x03 is dropped, so 00 00 03 01 becomes 00 00 01.
        int nalSize = nalData.length;
        int rbspSize = rbspData.length;
        int i;

        int j = 0;
        int zeroByteCount = 0;
        for (i = 0; i < nalSize; ++i)
        {
            // The unsigned byte value is below 3 only for 0x00 to 0x02.
            if (zeroByteCount == 2 && (nalData[i] & 0xFF) < 3)
            {
                return null;
            }
            if (zeroByteCount == 2 && nalData[i] == 0x03)
            {
                //skip byte
                if (i < nalSize - 1 && nalData[i + 1] > 3)
                {
                    return null;
                }
                if (i == nalSize - 1)
                {
                    // A 0x03 in the final position is dropped and the loop ends; i then stays one
                    // short of nalSize in the returned pair.
                    break;
                }
                // Skips past the 0x03 so the following byte is copied in its place, and resets the
                // zero count for it.
                ++i;
                zeroByteCount = 0;
            }
            if (j >= rbspSize)
            {
                // Because j never exceeds i, this fires only when rbspData is shorter than the
                // NAL; parseSps allocates twice the NAL length.
                return null;
            }
            rbspData[j] = nalData[i];
            if (nalData[i] == 0)
            {
                zeroByteCount++;
            } else
            {
                zeroByteCount = 0;
            }
            j++;
        }

        // Returns NAL bytes consumed and RBSP bytes produced; parseSps uses only the second.
        return new int[]{i, j};
    }
}
