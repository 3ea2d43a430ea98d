/*
 * Shifts timecodes so the first one seen maps to offset and later ones keep their distance from
 * it. With offset 500 and a first timecode of 9000, 12000 maps to 3500.
 */
package com.norvanix.media.utils;

/**
 * Calculate timecode offset relative to the first timecode
 */
public class TimestampOffset {
    private long firstTimestamp = -1;
    private long offset = 0;

    public TimestampOffset() {}

    public TimestampOffset(long initialOffset) {
        offset = initialOffset;
    }

    public synchronized long mapTimestamp(long timecode) {
        if (firstTimestamp == -1)
            firstTimestamp = timecode;

        return offset + (timecode - firstTimestamp);
    }
}
