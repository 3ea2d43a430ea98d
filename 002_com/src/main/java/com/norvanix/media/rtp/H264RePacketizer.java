/*
 * Turns FLV H.264 video tags into RTP packets or into an Annex B byte stream. parseFlvNals handles
 * a sequence header tag (0x17 0x00) that carries a decoder configuration record, and keeps its NAL
 * length size and its SPS and PPS lists as instance state. It uses that state to split the
 * length-prefixed NAL units of data tags (0x17 or 0x27, then 0x01). A sequence header must
 * therefore be parsed on the same instance before any data tag, or data tags yield no units.
 * packetizeFromFlash sends each SPS or PPS as a single packet, and each slice as one packet or as
 * FU-A fragments sized by a configured limit. toAnnexB joins units with start codes.
 */
package com.norvanix.media.rtp;

import com.norvanix.rtp.packet.MediaType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H264RePacketizer {
    /**
     * Annex B four-byte start code that toAnnexB puts before every unit.
     */
    private static final byte[] START_CODE = {0x00, 0x00, 0x00, 0x01};
    private static Logger LOG = LoggerFactory.getLogger("_com.norvanix.media.rtp.Rtmp2RtpH264RePacketizer");

    /**
     * Bytes per NAL length prefix in data tags, taken from the last sequence header; null until
     * one has been parsed.
     */
    private Integer nalLengthSize;

    private List<byte[]> spsList;

    private List<byte[]> ppsList;

    /**
     * SPS and PPS come from a sequence header; NAL_UNIT is any unit read from a data tag.
     */
    public enum NalType {
        PPS, SPS, NAL_UNIT;
    }

    /**
     * Pairs a unit type with the raw NAL bytes, without start code or length prefix.
     */
    public class NalUnit {
        private NalType type;
        private byte[] data;

        private NalUnit() {
        }

        private NalUnit(NalType type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        public NalType getType() {
            return type;
        }

        public void setType(NalType type) {
            this.type = type;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }

    /**
     * Joins two bytes big-endian; callers mask the result with 0xFFFF to read it unsigned, e.g.
     * 0x01, 0x2C gives 300.
     */
    private short readShort(byte high, byte low) {
        short out = 0;
        out |= high << 8;
        out |= low & 0xFF;
        return out;
    }

    /**
     * Joins four bytes big-endian; the masks strip the sign extension of the lower bytes. A first
     * byte of 0x80 or more gives a negative value, which parseFlvNals skips as a length of zero or
     * less.
     */
    private int readInt(byte first, byte second, byte third, byte fourth) {
        int out = 0;
        out |= first << 24;
        out |= second << 16 & 0xffffff;
        out |= third << 8 & 0xffff;
        out |= fourth & 0xFF;
        return out;
    }

    /*
    aligned(8) class AvcDecoderConfigurationRecord {
        unsigned int(8) configurationVersion = 1;
        unsigned int(8) AVCProfileIndication;
        unsigned int(8) profile_compatibility;
        unsigned int(8) AVCLevelIndication;
        bit(6) reserved = ‘111111’b;
        unsigned int(2) lengthSizeMinusOne;
        bit(3) reserved = ‘111’b;
        unsigned int(5) numOfSequenceParameterSets;
        for (i=0; i< numOfSequenceParameterSets; i++) {
               unsigned int(16) sequenceParameterSetLength ;
               bit(8*sequenceParameterSetLength) sequenceParameterSetNALUnit;
        }
        unsigned int(8) numOfPictureParameterSets;
        for (i=0; i< numOfPictureParameterSets; i++) {
              unsigned int(16) pictureParameterSetLength;
              bit(8*pictureParameterSetLength) pictureParameterSetNALUnit;
        }
    }*/

    private int readParameterSets(byte[] arr, List<byte[]> list, int psCount, int index) {
        // Each entry is a two-byte length followed by that many bytes, appended to list. The
        // return value is the index just past the last entry, or arr.length when an entry overruns
        // the data. Example: index 11 pointing at 0x00 0x04 plus four bytes adds one 4-byte array
        // and returns 17.
        for (int i = 0; i < psCount; i++) {
            if (index < 0 || index > arr.length - 2) {
                LOG.warn("Parameter set length is out of data bounds; index " + index + " data length " + arr.length);
                index = arr.length;
                break;
            }
            byte high = arr[index];
            byte low = arr[index + 1];
            int psLength = readShort(high, low) & 0xFFFF;
            if (psLength > arr.length - index - 2) {
                LOG.warn("Parameter set length " + psLength + " > remaining " + (arr.length - index - 2) + " data length " + arr.length);
                index = arr.length;
                break;
            }
            byte[] ps = new byte[psLength];
            System.arraycopy(arr, index + 2, ps, 0, psLength);
            list.add(ps);
            index += 2 + psLength;
        }
        return index;
    }

    /**
     * timeStamp is scaled by 90, a 90 kHz clock fed with milliseconds; the result is in unit
     * order, parameter sets first.
     */
    public List<RtpPacket> packetizeFromFlash(byte[] data, long timeStamp, int ssrc) {
        List<NalUnit> nals = parseFlvNals(data);
        if (LOG.isDebugEnabled()) {
            LOG.debug("packetizeFromFlash: " + data.length + "; nals.size() - " + nals.size());
        }
        List<RtpPacket> list = new ArrayList<>();
        for (NalUnit nal : nals) {
            if (nal.getType().equals(NalType.SPS) || nal.getType().equals(NalType.PPS)) {
                // Parameter sets go out whole and never carry the marker bit.
                list.add(createPacket(nal.getData(), 90L * timeStamp, 0, ssrc));
            } else if (nal.getType().equals(NalType.NAL_UNIT) && nals.size() != 0) {
                byte[] frame = nal.getData();
                int maxNaluSize = Settings.H264_MAX_NALU_SIZE.getValue();

                // The low five bits are nal_unit_type and bits 5 and 6 are NRI; only types 5 (IDR
                // slice) and 1 (non-IDR slice) are sent below.
                int type = frame[0] & 31;
                int nri = (frame[0] >> 5) & 3;
                int fNaluHeaderSize = 1;

                /*
                 +---+---+---+---+---+---+---+---+
                 |0|1|2|3|4|5|6|7|
                 +-+-+-+-+-+-+-+-+
                 |F|NRI| Type |
                 +---------------+
				 F = 0
				 NRI: nal_ref_idc
				 type: nal_unit_type
				 */

                if (type != 5 && type != 1) continue;
                // Example: 1000 ms becomes 90000 ticks, the same value as 90 * timeStamp for
                // parameter sets.
                long rtpTimestamp = timeStamp * 90000L / 1000L;
                // A unit of up to maxNaluSize - 1 bytes goes in one packet with the marker set,
                // ending the frame.
                if (frame.length <= maxNaluSize - 1) {
                    list.add(createPacket(frame, rtpTimestamp, 1, ssrc));
                } else {
                    boolean firstPacket = true;
                    int fragNum = 0, sendLen, offset;
                    // Each fragment holds two header bytes plus up to maxNaluSize - 2 payload
                    // bytes, and the original header byte is left out because its fields move into
                    // the FU headers. Example: a 3000-byte frame with limit 1400 gives fragments
                    // of 1400, 1400 and 205 bytes, carrying 1398, 1398 and 203 payload bytes from
                    // frame[1] onward.
                    for (offset = 0; offset < frame.length - 1; fragNum++) {
                        sendLen = maxNaluSize;
                        sendLen = Math.min(sendLen, frame.length - offset + fNaluHeaderSize);
                        /*
                        FU Indicator
                        +---------------+
                        |0|1|2|3|4|5|6|7|
                        +-+-+-+-+-+-+-+-+
                        |F|NRI|  Type   |
                        +---------------+
                        */

					    /*
                        F: 1 bit
						Set to 0 if F in the NAL unit header is 0. Otherwise, set to 1.

						NRI: 2 bits
						Nal_ref_idc in the NAL unit header. Set to the binary value 00 if NRI in the NAL unit header is 0. Otherwise,
						set to a value different from 00, e.g. 11.

						Type: 5 bits
						Set to 28, FU-A
						+---------------+
						|0|1|2|3|4|5|6|7|
						+-+-+-+-+-+-+-+-+
						|S|E|R| Type |
						+---------------+

						S: 1 bit
						Set to 1 in the first packet of the fragmented NAL unit. Otherwise set to 0.

						E: 1 bit
						Set to 1 in the last packet of the fragmented NAL unit. Otherwise set to 0.

						R: 1 bit
						A bit reserved for future extensions. May be set to either 0 or 1 by a MANE. Should normally be set to 0,
						and should be ignored by an MRMW/MRMR.

						Type: 5 bits
						The NAL unit type octet of the fragmented NAL unit
 						*/
                        byte[] sendBytes = new byte[sendLen];

                        System.arraycopy(frame, fNaluHeaderSize + fragNum * (maxNaluSize - 2), sendBytes, 2, sendBytes.length - 2);
                        offset = offset + sendBytes.length - 2;

                        // offset counts payload bytes without the dropped header byte, so
                        // frame.length - 1 means all bytes have been sent.
                        boolean lastPacket = (offset >= frame.length - 1);

                        // FU indicator: F is zero, NRI is copied from the original header and the
                        // type is 28 (FU-A).
                        sendBytes[0] = (byte) (((nri << 5) & 0x60) | 28); //01100000 | 00011100
                        // FU header: start bit on the first fragment, end bit on the last, and the
                        // original unit type.
                        sendBytes[1] = (byte) (((firstPacket ? 1 : 0) << 7) | ((lastPacket ? 1 : 0) << 6) | (type & 31));

                        firstPacket = false;
                        // Only the last fragment carries the marker, so the frame ends once.
                        RtpPacket packet = createPacket(sendBytes, rtpTimestamp, lastPacket ? 1 : 0, ssrc);
                        list.add(packet);
                    }
                }
            }

        }
        return list;
    }

    /**
     * Parses a whole tag into units and concatenates them in Annex B form; a tag that yields no
     * units gives an empty array.
     */
    public byte[] flvToAnnexB(byte[] data) {
        List<NalUnit> nals = parseFlvNals(data);
        return toAnnexB(nals);
    }

    /**
     * Sums the sizes first so the output is allocated once; each unit costs four start-code bytes
     * plus its data.
     */
    public byte[] toAnnexB(List<NalUnit> nals) {
        int length = 0;
        for (NalUnit nal : nals) {
            length += START_CODE.length + nal.getData().length;
        }
        byte[] out = new byte[length];
        int shift = 0;
        for (NalUnit nal : nals) {
            System.arraycopy(START_CODE, 0, out, shift, START_CODE.length);
            shift += START_CODE.length;
            System.arraycopy(nal.getData(), 0, out, shift, nal.getData().length);
            shift += nal.getData().length;
        }
        return out;
    }

    public List<NalUnit> parseFlvNals(byte[] data) {
        List<NalUnit> nals = new ArrayList<>();
        int length = 0;
        // Bytes 2 to 4 of the tag are skipped; the configuration record starts at byte 5 with its
        // version.
        if (data.length > 10 && data[0] == 0x17 && data[1] == 0x00) {
            byte version = data[5];
            byte compatibility = data[6];
            byte level = data[7];
            byte reserved1 = data[8];
            if (version == 0x01) {
                // lengthSizeMinusOne is the low two bits, so 0xFF gives a four-byte prefix.
                nalLengthSize = (data[9] & 0x03) + 1;
                // The SPS count is the low five bits; for example 0xE1 gives one SPS.
                int spsCount = data[10] & 0x1F;
                int index = 11;
                spsList = new ArrayList<>();
                index = readParameterSets(data, spsList, spsCount, 11);
                // When the SPS entries ran off the data, no PPS count is read and the PPS list
                // stays empty.
                int ppsCount = index < data.length ? data[index] : 0;
                ppsList = new ArrayList<>();
                index = readParameterSets(data, ppsList, ppsCount, index + 1);

                // Both lists keep every parameter set, but only the first SPS and the first PPS
                // are returned as units.
                if (spsList.size() != 0) {
                    nals.add(new NalUnit(NalType.SPS, spsList.get(0)));
                    length += spsList.get(0).length + 4;
                }

                if (ppsList.size() != 0) {
                    nals.add(new NalUnit(NalType.PPS, ppsList.get(0)));
                    length += ppsList.get(0).length + 4;
                }
            }

        } else if ((data[0] == 0x17 && data[1] == 0x01) || (data[0] == 0x27 && data[1] == 0x01)) {
            // In a data tag, the NAL units begin after the five-byte tag header.
            int index = 5;
            int nalSize = 0;

            // Without a sequence header there is no length size to split with, so nothing is
            // returned.
            if (spsList == null || ppsList == null) {
                return nals;
            }
            while (index < data.length) {
                if (nalLengthSize == 1) {
                    nalSize = data[index] & 0xFF;
                } else if (nalLengthSize == 2) {
                    nalSize = readShort(data[index], data[index + 1]) & 0xFFFF;
                } else if (nalLengthSize == 4) {
                    nalSize = readInt(data[index], data[index + 1], data[index + 2], data[index + 3]);
                }
                index += nalLengthSize;
                // A zero or negative length is skipped after its prefix has been consumed.
                if (nalSize <= 0) {
                    continue;
                }

                // A length running past the end is cut to the bytes that remain, so the last unit
                // is kept whole or in part.
                if (nalSize > data.length - index) {
                    LOG.warn("nallSize " + nalSize + " > remaining " + (data.length - index) + " data length " + data.length);
                    nalSize = data.length - index;
                }

                byte[] nalData = new byte[nalSize];
                System.arraycopy(data, index, nalData, 0, nalSize);
                nals.add(new NalUnit(NalType.NAL_UNIT, nalData));
                length += nalSize + 4;

                index += nalSize;
            }
        }

        return nals;
    }

    /**
     * Wraps a payload as a V2 media packet with the given timestamp and SSRC and a fixed sequence
     * value; marker is set for any positive marker argument.
     */
    private RtpPacket createPacket(byte[] data, long timeStamp, int marker, int ssrc) {
        RtpPacket rtpPayload = new RtpPacket();
        rtpPayload.setPayload(data);
        rtpPayload.setMediaType(MediaType.V2);
        rtpPayload.setMarker(marker > 0);

        rtpPayload.setSsrc(ssrc);
        rtpPayload.setTimestamp(timeStamp);
        rtpPayload.setSequence(54321L);
        return rtpPayload;
    }

}
