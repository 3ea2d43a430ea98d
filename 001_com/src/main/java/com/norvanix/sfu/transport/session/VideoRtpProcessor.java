package com.norvanix.sfu.transport.session;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one outgoing video stream continuous while the source behind it changes (another
 * participant or another simulcast quality): sequence numbers and timestamps are shifted so that
 * the first packet of a new source follows the last packet sent. Gaps inside one source are kept,
 * so the receiver still sees losses.
 */
public class VideoRtpProcessor implements RtpPacketProcessor {
    // Timestamp step put between the last packet of the old source and the first of the new one
    // (one frame at 30 fps on the 90 kHz video clock)
    private static final long SWITCH_TIMESTAMP_STEP = 3000;

    /**
     * -1 makes the first packet count as a source change. The offsets stay 0 then, so the first
     * source passes unchanged.
     */
    private long sourceSsrc = -1;
    private int sequenceOffset = 0;
    private long timestampOffset = 0;
    private int lastSequenceNumber = -1;
    private long lastTimestamp = -1;

    @Override
    public void process(RtpPacket packet) {
        if (packet.getSsrc() != sourceSsrc) {
            sourceSsrc = packet.getSsrc();
            if (lastSequenceNumber != -1) {
                // Example: last sent seq 1000 and ts 90000, the new source starts at 50 and 5000.
                // The sequence offset is (1001-50)&0xFFFF = 951 and the timestamp offset is
                // 90000+3000-5000 = 88000, so it goes out as 1001 and 93000. After 65535 with a
                // new 10, the offset is 65526 and the next number is 0.
                sequenceOffset = (lastSequenceNumber + 1 - packet.getSequenceNumber()) & 0xFFFF;
                timestampOffset = lastTimestamp + SWITCH_TIMESTAMP_STEP - packet.getTimestamp();
            }
        }
        int sequenceNumber = (packet.getSequenceNumber() + sequenceOffset) & 0xFFFF;
        // The timestamp offset can be negative. Masking after the add keeps the result in 32 bits.
        long timestamp = (packet.getTimestamp() + timestampOffset) & 0xFFFFFFFFL;
        packet.setSequenceNumber(sequenceNumber);
        packet.setTimestamp(timestamp);
        lastSequenceNumber = sequenceNumber;
        lastTimestamp = timestamp;
    }

    @Override
    public List<RtpPacket> packetize(MediaFrame frame) {
        List<RtpPacket> packets = new ArrayList<>(frame.getPackets().size());
        for (RtpPacket packet : frame.getPackets()) {
            RtpPacket copy = packet.clone();
            process(copy);
            packets.add(copy);
        }
        return packets;
    }
}
