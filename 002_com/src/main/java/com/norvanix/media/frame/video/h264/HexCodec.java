package com.norvanix.media.frame.video.h264;

import com.norvanix.media.utils.BitReader;
import com.norvanix.media.utils.BitWriter;

/**
 * Reads and writes H.264 picture parameter set NAL units (ITU-T H.264 7.3.2.2) so that single
 * fields can be changed, such as the SPS a PPS refers to. Only one slice group is supported. The
 * PPS fields are kept in an H264ParameterSetBuffer as follows:
 * <ul>
 * <li>croppingTop: nal_ref_idc</li>
 * <li>bitDepthChroma: pic_parameter_set_id</li>
 * <li>pocType: seq_parameter_set_id</li>
 * <li>deltaPicOrderAlwaysZero: entropy_coding_mode_flag</li>
 * <li>pictureOrderPresent: bottom_field_pic_order_in_frame_present_flag</li>
 * <li>maxNumRefFrames, log2MaxFrameNum: num_ref_idx_l0/l1_default_active_minus1</li>
 * <li>frameMbsOnly: weighted_pred_flag; log2MaxPocLsb: weighted_bipred_idc</li>
 * <li>offsetForNonRefPic, offsetForTopToBottomField: pic_init_qp_minus26, pic_init_qs_minus26</li>
 * <li>picOrderCntCycleLength: chroma_qp_index_offset</li>
 * <li>direct8x8Inference: deblocking_filter_control_present_flag</li>
 * <li>frameCropping: constrained_intra_pred_flag</li>
 * <li>gapsInFrameNumAllowed: redundant_pic_cnt_present_flag</li>
 * <li>vuiParametersPresent: 1 when the optional tail (transform_8x8_mode_flag and on) is present</li>
 * <li>seqScalingMatrixPresent: transform_8x8_mode_flag</li>
 * <li>scalingListFlags[0]: pic_scaling_matrix_present_flag; scalingMatrix4x4Present,
 * scalingMatrix8x8Present, scalingMatrix4x4, scalingMatrix8x8, scalingListDefaults: the lists</li>
 * <li>croppingLeft: second_chroma_qp_index_offset</li>
 * </ul>
 */
public class HexCodec {

    /**
     * @param nal PPS NAL unit, header included, without start code
     */
    public static H264ParameterSetBuffer parsePps(byte[] nal) {
        byte[] rbspData = new byte[nal.length * 2];
        int[] sizes = H264SpsUtils.convertNalToRbsp(nal, rbspData);
        if (sizes == null) {
            throw new IllegalArgumentException("Failed to convert PPS to RBSP");
        }
        int rbspSize = sizes[1];
        BitReader in = new BitReader(rbspData, rbspSize);
        H264ParameterSetBuffer pps = new H264ParameterSetBuffer();

        in.readBit(); // forbidden_zero_bit
        pps.croppingTop = in.readBits(2);
        in.readBits(5); // nal_unit_type
        pps.bitDepthChroma = in.readExpGolomb();
        pps.pocType = in.readExpGolomb();
        pps.deltaPicOrderAlwaysZero = in.readBit();
        pps.pictureOrderPresent = in.readBit();
        if (in.readExpGolomb() != 0) {
            throw new IllegalArgumentException("PPS with several slice groups is not supported");
        }
        pps.maxNumRefFrames = in.readExpGolomb();
        pps.log2MaxFrameNum = in.readExpGolomb();
        pps.frameMbsOnly = in.readBit();
        pps.log2MaxPocLsb = in.readBits(2);
        pps.offsetForNonRefPic = in.readSignedExpGolomb();
        pps.offsetForTopToBottomField = in.readSignedExpGolomb();
        pps.picOrderCntCycleLength = in.readSignedExpGolomb();
        pps.direct8x8Inference = in.readBit();
        pps.frameCropping = in.readBit();
        pps.gapsInFrameNumAllowed = in.readBit();

        // more_rbsp_data(): anything before the stop bit of rbsp_trailing_bits
        if (in.getPosition() < stopBitPosition(rbspData, rbspSize)) {
            pps.vuiParametersPresent = 1;
            pps.seqScalingMatrixPresent = in.readBit();
            pps.scalingListFlags[0] = in.readBit();
            if (pps.scalingListFlags[0] > 0) {
                for (int i = 0; i < 6 + 2 * pps.seqScalingMatrixPresent; i++) {
                    if (i < 6) {
                        pps.scalingMatrix4x4Present[i] = in.readBit();
                        if (pps.scalingMatrix4x4Present[i] > 0) {
                            pps.scalingListDefaults[i] = H264SpsUtils.parseScalingList(in, pps.scalingMatrix4x4[i], 16);
                        }
                    } else {
                        pps.scalingMatrix8x8Present[i - 6] = in.readBit();
                        if (pps.scalingMatrix8x8Present[i - 6] > 0) {
                            pps.scalingListDefaults[i] = H264SpsUtils.parseScalingList(in, pps.scalingMatrix8x8[i - 6], 64);
                        }
                    }
                }
            }
            pps.croppingLeft = in.readSignedExpGolomb();
        }
        return pps;
    }

    private static int stopBitPosition(byte[] rbsp, int size) {
        for (int i = size - 1; i >= 0; i--) {
            if (rbsp[i] != 0) {
                return i * 8 + 7 - Integer.numberOfTrailingZeros(rbsp[i] & 0xff);
            }
        }
        return 0;
    }

    /**
     * @return the PPS NAL unit, header included, emulation prevention applied
     */
    public static byte[] encodePps(H264ParameterSetBuffer pps) {
        byte[] rbsp = new byte[512];
        BitWriter out = new BitWriter(rbsp);
        out.writeBit(0);
        out.writeBits(pps.croppingTop, 2);
        out.writeBits(8, 5); // nal_unit_type PPS
        out.writeUe(pps.bitDepthChroma);
        out.writeUe(pps.pocType);
        out.writeBit(pps.deltaPicOrderAlwaysZero);
        out.writeBit(pps.pictureOrderPresent);
        out.writeUe(0); // num_slice_groups_minus1
        out.writeUe(pps.maxNumRefFrames);
        out.writeUe(pps.log2MaxFrameNum);
        out.writeBit(pps.frameMbsOnly);
        out.writeBits(pps.log2MaxPocLsb, 2);
        out.writeSe(pps.offsetForNonRefPic);
        out.writeSe(pps.offsetForTopToBottomField);
        out.writeSe(pps.picOrderCntCycleLength);
        out.writeBit(pps.direct8x8Inference);
        out.writeBit(pps.frameCropping);
        out.writeBit(pps.gapsInFrameNumAllowed);
        if (pps.vuiParametersPresent > 0) {
            out.writeBit(pps.seqScalingMatrixPresent);
            out.writeBit(pps.scalingListFlags[0]);
            if (pps.scalingListFlags[0] > 0) {
                for (int i = 0; i < 6 + 2 * pps.seqScalingMatrixPresent; i++) {
                    if (i < 6) {
                        out.writeBit(pps.scalingMatrix4x4Present[i]);
                        if (pps.scalingMatrix4x4Present[i] > 0) {
                            H264SpsUtils.writeScalingList(out, pps.scalingMatrix4x4[i], 16, pps.scalingListDefaults[i]);
                        }
                    } else {
                        out.writeBit(pps.scalingMatrix8x8Present[i - 6]);
                        if (pps.scalingMatrix8x8Present[i - 6] > 0) {
                            H264SpsUtils.writeScalingList(out, pps.scalingMatrix8x8[i - 6], 64, pps.scalingListDefaults[i]);
                        }
                    }
                }
            }
            out.writeSe(pps.croppingLeft);
        }
        H264SpsUtils.writeRbspTrailingBits(out);

        byte[] nal = new byte[out.getBytesWritten() * 3 / 2 + 2];
        int[] size = H264SpsUtils.convertRbspToNal(rbsp, out.getBytesWritten(), nal);
        byte[] result = new byte[size[0]];
        System.arraycopy(nal, 0, result, 0, result.length);
        return result;
    }
}
