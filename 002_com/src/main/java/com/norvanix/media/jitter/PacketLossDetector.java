/*
 * Estimates how many packets went missing between successive RTP packets of one stream. It scales
 * the sequence-number gap by the observed packetization time and expresses the result in units of
 * RtpConstants.DEFAULT_PTIME. Each countLostPackets call compares the packet against the stored
 * previous sequence number and timestamp, then refreshes the packet time and stores this packet as
 * the new reference. reset returns to the no-reference state.
 */
package com.norvanix.media.jitter;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.rtp.RtpConstants;
import com.norvanix.rtp.packet.RtpPacket;

import org.slf4j.Logger;

public class PacketLossDetector {

    private Logger log;

    private Codec codec;

    /**
     * -1 means no packet has been seen yet, so the first packet reports no loss.
     */
    private Long lastTimestamp = -1L;

    private Integer lastSeqNo = -1;

    /**
     * Leftover missing time smaller than one DEFAULT_PTIME, carried into the next estimate.
     */
    private Integer remainder = 0;

    private Integer packetTime;

    private int consecutiveErrors = 0;

    public PacketLossDetector(Logger log) {
        this.log = log;
    }

    public int countLostPackets(RtpPacket packet) {
        int packetLoss = 0;
        if(lastTimestamp != -1) {
            // check sequence
            int currentSn = packet.getSequenceNumber();

            // A sequence number not above the last is treated as out of order and returns -1
            // without updating the reference. Two cases instead fall through, report 0 and make
            // this packet the new reference: a backward distance of at least Short.MAX_VALUE,
            // which is treated as wraparound, or 20 accumulated errors, which log a warning and
            // restart the count.
            if (currentSn <= lastSeqNo) {
                if (consecutiveErrors >= 20) {
                    log.warn("Incoming audio stream, 20 consecutive sequence errors!");
                    consecutiveErrors = 0;
                } else {
                    if ((lastSeqNo - currentSn) < Short.MAX_VALUE) {
                        if (log.isDebugEnabled()) {
                            log.debug("sn error, last " + lastSeqNo + ", current " + currentSn);
                        }
                        consecutiveErrors++;
                        return -1;
                    }
                }
            } else {
                consecutiveErrors = 0;
                if (packetTime != null) {
                    // Missing time is packetTime per skipped sequence number, and dividing by
                    // DEFAULT_PTIME converts it to default-length packets. With packetTime 1.5
                    // times DEFAULT_PTIME, one skipped number yields 1 lost and keeps half a
                    // DEFAULT_PTIME; the next single gap then yields 2.
                    int lostSamples = packetTime * (currentSn - lastSeqNo - 1);
                    packetLoss = (lostSamples + remainder) / RtpConstants.DEFAULT_PTIME;
                    remainder = lostSamples - packetLoss * RtpConstants.DEFAULT_PTIME;
                    if (log.isDebugEnabled()) {
                        log.debug("Lost packets " + packetLoss);
                    }
                }
            }
        }
        // Runs for every packet except those rejected with -1.
        updatePacketTime(packet);
        lastSeqNo = packet.getSequenceNumber();
        lastTimestamp = packet.getTimestamp();
        return packetLoss;
    }

    private void updatePacketTime(RtpPacket packet) {
        // for G.711 codecs packet time is derived from the payload length
        if(codec != null && ("PCMA".equals(codec.getName()) || "PCMU".equals(codec.getName()))) {
            // G.711 carries one byte per sample, so bytes × 1000 / sample rate gives milliseconds;
            // 160 bytes at 8000 Hz give 20. Other codecs use the timestamp step between strictly
            // consecutive sequence numbers, and after a gap the previous value is kept.
            packetTime = 1000 * packet.getPayloadLength() / codec.getSampleRate();
        } else if(lastTimestamp != -1 && lastSeqNo != -1 && packet.getSequenceNumber() - lastSeqNo == 1) {
            packetTime = new Long(packet.getTimestamp() - lastTimestamp).intValue();
        }
        if(log.isDebugEnabled()) {
            log.debug("Incoming packetization time " + packetTime);
        }
    }

    public void reset() {
        lastSeqNo = -1;
        lastTimestamp = -1L;
        remainder = 0;
        consecutiveErrors = 0;
        packetTime = null;
    }

    public void setCodec(Codec codec) {
        this.codec = codec;
    }

    public Integer getPacketTime() {
        return packetTime;
    }
}
