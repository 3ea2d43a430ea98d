/*
 * Parses FLV AVC video tag bodies into H.264 NAL units and turns them into either RTP packets or
 * an Annex B byte stream. A sequence header tag stores its SPS and PPS lists and the NAL length
 * field size in instance fields. Later NALU tags are split using that length size, and they yield
 * no units until a sequence header has been parsed. packetize sends SPS and PPS as they are, small
 * slices as single-NAL packets and large slices as FU-A fragments; avccToAnnexB puts a four-byte
 * start code before each unit.
 */
package com.norvanix.media.rtp;

import com.norvanix.rtp.packet.MediaType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts AVC (FLV) video data to RTP (FU-A) packets and to Annex B format
 */
public class H264Repacketizer {

    private static final byte[] START_CODE = new byte[]{0x0, 0x0, 0x0, 0x01};
    private static Logger LOG = LoggerFactory.getLogger("_com.norvanix.media.rtp.Rtmp2RtpH264RePacketizer");

    // AVCSequenceHeader data
    private List<byte[]> spsList;
    private List<byte[]> ppsList;
    /**
     * Byte count of each NAL length prefix, from 1 to 4, taken from the last sequence header.
     */
    private Integer nalLengthSize;

    /**
     * Big-endian 16-bit read; callers mask with 0xFFFF to get 0-65535. For example, 0x01 0x2C
     * gives 300.
     */
    private short toShort(byte t1, byte t2) {
        return (short) ((t1 << 8) | (t2 & 0xFF));
    }

    /**
     * Big-endian 32-bit read; a first byte of 0x80 or higher gives a negative result.
     */
    private int toInt(byte t1, byte t2, byte t3, byte t4) {
        return (t1 << 24) | (t2 << 16 & 0xFFFFFF) | (t3 << 8 & 0xFFFF) | t4 & 0xFF;
    }

    /**
     * Reads count entries, each a two-byte length followed by that many bytes. For example, 00 03
     * AA BB CC adds a three-byte array and moves idx by 5. A truncated length field or body stops
     * the loop early, and the returned idx points just past the last complete entry.
     */
    private int readParameterSets(byte[] bytes, List<byte[]> list, int count, int idx) {
        for (int j = 0; j < count; j++) {
            if (idx + 2 > bytes.length) {
                LOG.warn("Parameter set length at " + idx + " exceeds data length " + bytes.length);
                break;
            }
            int length = toShort(bytes[idx], bytes[idx + 1]) & 0xFFFF;
            if (length > bytes.length - idx - 2) {
                LOG.warn("Parameter set length " + length + " at " + idx + " exceeds data length " + bytes.length);
                break;
            }
            byte[] sps = new byte[length];
            System.arraycopy(bytes, idx + 2, sps, 0, length);
            list.add(sps);
            idx += 2 + length;
        }
        return idx;
    }

    public List<RtpPacket> packetize(byte[] bb, long timeCode, int sequence) {
        List<NalUnit> nals = splitNalUnits(bb);
        if (LOG.isDebugEnabled()) {
            LOG.debug("packetizeFromFlash: " + bb.length + "; nals.size() - " + nals.size());
        }
        List<RtpPacket> res = new ArrayList<>();
        for (NalUnit nalUnit : nals) {
            if (nalUnit.getType().equals(NalType.SPS) ||
                    nalUnit.getType().equals(NalType.PPS)) {
                // SPS and PPS go out unmarked with timeCode*90, the same value slices get from
                // timeCode*90000/1000.
                res.add(makePacket(nalUnit.getBytes(), timeCode * 90, 0, sequence));
            } else if (nalUnit.getType().equals(NalType.NAL_UNIT) && nals.size() != 0) {
                byte[] nal = nalUnit.getBytes();
                int maxNaluSize = Settings.H264_MAX_NALU_SIZE.getValue();
                int nalType = nal[0] & 0x1f;
                // nri holds the two importance bits of the NAL header and is copied into every
                // FU-A indicator.
                int nri = nal[0] >> 5 & 3;
                // Send only IDR and non-IDR slices
                if (nalType == 5 || nalType == 1) {
                    // 90 kHz RTP clock
                    long timestamp = (timeCode * 90000 / 1000);
                    // A NAL of up to maxNaluSize-1 bytes is sent whole with the marker set.
                    if (nal.length <= maxNaluSize - 1) {
                        res.add(makePacket(nal, timestamp, 1, sequence));
                    } else {
                        // Split into FU-A fragments; pos counts payload bytes after the NAL header
                        int pos = 0;
                        boolean first = true;
                        // Each fragment is a two-byte FU header plus up to maxNaluSize-2 payload
                        // bytes taken after the original NAL header byte. With maxNaluSize 1000
                        // and a 2500-byte NAL, the 2499 payload bytes split into 998, 998 and 503,
                        // giving fragments of 1000, 1000 and 505 bytes, with only the last one
                        // marked.
                        while (pos < nal.length - 1) {
                            int tempLen = Math.min(maxNaluSize, nal.length - pos + 1);
                            byte[] tempNal = new byte[tempLen];
                            System.arraycopy(nal, 1 + pos, tempNal, 2, tempLen - 2);
                            pos += tempLen - 2;
                            boolean last = pos >= nal.length - 1;
                            // The FU indicator is the NRI bits plus type 28. The FU header carries
                            // the start and end flags and the original NAL type.
                            tempNal[0] = (byte) ((nri << 5 & 0x60) | 0x1c);
                            tempNal[1] = (byte) (((first ? 1 : 0) << 7 & 0x80) | ((last ? 1 : 0) << 6 & 0x40) | (nalType & 0x1f));
                            first = false;
                            // Every packet produced by one call carries the same sequence
                            // argument.
                            res.add(makePacket(tempNal, timestamp, last ? 1 : 0, sequence));
                        }
                    }
                }
            }
        }

        return res;
    }

    public byte[] avccToAnnexB(byte[] bb) {
        List<NalUnit> nalUnits = splitNalUnits(bb);
        return nalsToAnnexB(nalUnits);
    }

    /**
     * Works in two passes. The first adds 4 bytes plus the length of each unit so that one array
     * is allocated; for example, units of 10 and 20 bytes give 38.
     */
    public byte[] nalsToAnnexB(List<NalUnit> nalUnits) {
        int totalLen = 0;
        for (NalUnit nalUnit : nalUnits) {
            totalLen += START_CODE.length + nalUnit.getBytes().length;
        }

        byte[] h264Raw = new byte[totalLen];
        int offset = 0;
        for (NalUnit nalUnit : nalUnits) {
            System.arraycopy(START_CODE, 0, h264Raw, offset, START_CODE.length);
            offset += START_CODE.length;

            System.arraycopy(nalUnit.getBytes(), 0, h264Raw, offset, nalUnit.getBytes().length);
            offset += nalUnit.getBytes().length;
        }

        return h264Raw;
    }


    public List<NalUnit> splitNalUnits(byte[] h264Raw) {
        List<NalUnit> nalUnits = new ArrayList<>();
        int offset = 0;
        // Bytes 0 and 1 are read before any length check, so the input needs at least two bytes.
        // 0x17 with packet type 0 is an AVC sequence header, whose decoder configuration record
        // starts at byte 5.
        if (h264Raw[0] == 0x17 && h264Raw[1] == 0x0 && h264Raw.length > 10) { // Seq header start

            byte configurationVersion = h264Raw[5];
            byte profileIndication = h264Raw[6];
            byte profileCompatibility = h264Raw[7];
            byte levelIndication = h264Raw[8];
            if (configurationVersion == 1) {
                // The low two bits of byte 9 hold the length size minus one, so a byte value of
                // 0xFF gives 4.
                nalLengthSize = new Integer((h264Raw[9] & 0x03) + 1);
                int numOfSequenceParameterSets = h264Raw[10] & 0x1f;

                offset = 11;
                spsList = new ArrayList<>();
                offset = readParameterSets(h264Raw, spsList, numOfSequenceParameterSets, offset);

                // If the SPS entries ran to the end of the data, the PPS count defaults to 0.
                byte numOfPictureParameterSets = offset < h264Raw.length ? h264Raw[offset] : 0;
                ppsList = new ArrayList<>();
                offset++;
                offset = readParameterSets(h264Raw, ppsList, numOfPictureParameterSets, offset);

                // Every parsed SPS and PPS stays in the lists, but only the first of each is
                // returned as a unit.
                if (spsList.size() != 0) {
                    byte[] sps = spsList.get(0);
                    nalUnits.add(new NalUnit(NalType.SPS, sps));
                    offset += sps.length + 4;
                }

                if (ppsList.size() != 0) {
                    byte[] pps = ppsList.get(0);
                    nalUnits.add(new NalUnit(NalType.PPS, pps));
                    offset += pps.length + 4;
                }
            }
        } else if ((h264Raw[0] == 0x17 && h264Raw[1] == 0x1) || (h264Raw[0] == 0x27 && h264Raw[1] == 0x1)) {
            offset = 5; // skip FLV video tag header
            int nallSize = 0;
            // Without an earlier sequence header the lists are null, and the tag yields no units.
            if (spsList != null && ppsList != null) {
                while (offset < h264Raw.length) {

                    if (offset + nalLengthSize > h264Raw.length) {
                        LOG.warn("NAL length field at " + offset + " exceeds data length " + h264Raw.length);
                        break;
                    }

                    if (nalLengthSize == 1) {
                        nallSize = h264Raw[offset] & 0xFF;
                    } else if (nalLengthSize == 2) {
                        nallSize = toShort(h264Raw[offset], h264Raw[offset + 1]) & 0xFFFF;
                    } else if (nalLengthSize == 4) {
                        nallSize = toInt(h264Raw[offset], h264Raw[offset + 1], h264Raw[offset + 2], h264Raw[offset + 3]);
                    }

                    offset = offset + nalLengthSize;
                    // A zero or negative length adds no unit and moves only past the length field.
                    // A length larger than the data left is clipped to the remaining bytes.
                    if (nallSize > 0) {
                        int remaining = h264Raw.length - offset;
                        if (nallSize > remaining) {
                            LOG.warn("nallSize " + nallSize + " > remaining " + remaining + " data length " + h264Raw.length);
                            nallSize = remaining;
                        }
                        byte[] nal = new byte[nallSize];
                        System.arraycopy(h264Raw, offset, nal, 0, nallSize);
                        nalUnits.add(new NalUnit(NalType.NAL_UNIT, nal));
                        offset = offset + nallSize;
                    }
                }
            }
        }
        return nalUnits;
    }

    private RtpPacket makePacket(byte[] data, long timestamp, int marker, int sequence) {
        RtpPacket rtpPacket = new RtpPacket();
        rtpPacket.setPayload(data);
        rtpPacket.setMediaType(MediaType.V2);
        rtpPacket.setMarker(marker > 0);
        rtpPacket.setSequenceNumber(sequence);
        rtpPacket.setTimestamp(timestamp);
        // Every packet uses the same fixed SSRC.
        rtpPacket.setSsrc(54321L);
        return rtpPacket;
    }

    public enum NalType {
        PPS,
        SPS,
        NAL_UNIT
    }

    public class NalUnit {
        private NalType type;
        private byte[] bytes;

        private NalUnit() {
        }

        private NalUnit(NalType type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }

        public NalType getType() {
            return type;
        }

        public void setType(NalType type) {
            this.type = type;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public void setBytes(byte[] bytes) {
            this.bytes = bytes;
        }
    }

}
