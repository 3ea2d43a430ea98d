/*
 * Per-stream counters: each recorded packet adds one to the packet meter and feeds the packet's
 * flags value into the bitrate window, both stamped with the same time, while frames and errors
 * are plain counters.
 */
package com.norvanix.media.stats;

import com.norvanix.media.depacketizer.AbstractDepacketizer;

public class StreamStatistics {
    protected final String streamName;
    protected BitrateWindow bitrate = new BitrateWindow();
    protected FpsMeter packets = new FpsMeter();
    protected long frameCount = 0L;
    protected long errorCount = 0L;

    public StreamStatistics(String name) {
        this.streamName = name;
    }

    public void recordPacket(AbstractDepacketizer packet) {
        final long now = System.currentTimeMillis();
        packets.record(1, now);
        bitrate.record(packet.getFlags(), now);
    }

    public void incrementFrames() {
        frameCount++;
    }

    public void incrementErrors() {
        errorCount++;
    }
}
