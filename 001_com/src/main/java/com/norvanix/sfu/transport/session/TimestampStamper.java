/*
 * Gives outgoing audio packets a continuous sequence and non-decreasing timestamps; state is kept
 * per instance, so all packets through one instance share one numbering.
 */
package com.norvanix.sfu.transport.session;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.rtp.frame.MediaFrame;

import java.util.Collections;
import java.util.List;

/**
 * Checks timestamps in audio packet and changes it if needed
 */
public class TimestampStamper implements RtpPacketProcessor {

    // Timestamps cant go backward
    // If we detect this case accurs we chenge ts
    private final long MAX_DRIFT_MS = 180000;

    private int sequenceNumber = 0;
    private long lastTimestamp = -1;
    private long timestampOffset = 0;

    @Override
    public void process(RtpPacket packet) {
        // Numbers start at 1 and wrap from 65535 to 0.
        sequenceNumber++;
        sequenceNumber = sequenceNumber & 0xFFFF;
        packet.setSequenceNumber(sequenceNumber);

        long timestamp = packet.getTimestamp()+timestampOffset;
        if (lastTimestamp != -1) {
            long drift = lastTimestamp - timestamp;
            // After a backward step or a jump past MAX_DRIFT_MS the offset is reset so this packet
            // repeats the last timestamp: with last 1000 and incoming 900, offset becomes 100,
            // timestamp 1000, and a following 920 becomes 1020.
            if (drift > 0 || Math.abs(drift) > MAX_DRIFT_MS) {
                timestampOffset = lastTimestamp - packet.getTimestamp();
                timestamp = packet.getTimestamp()+timestampOffset;
            }
        }
        lastTimestamp = timestamp;
        packet.setTimestamp(timestamp);
    }

    @Override
    public List<RtpPacket> packetize(MediaFrame frame) {
        return Collections.emptyList();
    }
}
