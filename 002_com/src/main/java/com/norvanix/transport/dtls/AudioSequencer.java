/*
 * Rewrites outgoing audio packets so that sequence numbers count up from one and timestamps never
 * step backwards or leap too far. A fresh sequencer is created per handler, and its counters
 * persist across packets. processIncoming hands back nothing.
 */
package com.norvanix.transport.dtls;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;

import java.util.Collections;
import java.util.List;

/**
 * Sets ordered sequence numbers and timestamp for audio stream
 *
 */
public class AudioSequencer implements PacketProcessor {

    private final long MAX_TIMESTAMP_DRIFT = 180000;

    private int sequenceNumber = 0;
    private long lastTimestamp = -1;
    private long timestampOffset = 0;

    @Override
    public void prepareOutgoing(RtpPacket p) {
        // Incremented before use, so the first packet gets 1; 65535 wraps to 0 through the mask.
        sequenceNumber++;
        sequenceNumber = sequenceNumber & 0xFFFF;
        p.setSequenceNumber(sequenceNumber);

        long timestamp = p.getTimestamp() + timestampOffset;
        if(lastTimestamp != -1) {
            long drift = lastTimestamp - timestamp;
            // A backward step, or a jump beyond the limit, pins the output to the last timestamp.
            // With last 1000 and input 900, the offset becomes 100 and the output is 1000. With
            // input 200000, the offset becomes -199000 and the output is 1000 again.
            if(drift > 0 || Math.abs(drift) > MAX_TIMESTAMP_DRIFT) {
                timestampOffset = lastTimestamp - p.getTimestamp();
                timestamp = p.getTimestamp() + timestampOffset;
            }
        }
        lastTimestamp = timestamp;

        p.setTimestamp(timestamp);
    }

    @Override
    public List<RtpPacket> processIncoming(AbstractDepacketizer depacketizer) {
        return Collections.emptyList();
    }
}
