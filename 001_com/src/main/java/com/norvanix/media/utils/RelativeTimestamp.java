package com.norvanix.media.utils;

/**
 * Relative timestamp util.
 * Converts absolute timestamps to relative ones, counted from the first value plus an initial offset (0 or other).
 */
public class RelativeTimestamp {

    /**
     * -1 marks "no base yet", so the first value mapped becomes the base.
     */
    private long base = -1;
    private long offset = 0;

    public RelativeTimestamp() {
    }

    public RelativeTimestamp(long offset) {
        this.offset = offset;
    }

    /**
     * @param value timestamp to convert
     * @return timestamp relative to the base starting from 0 or offset if set
     */
    public synchronized long mapTimestamp(long value) {
        if (base == -1) {
            base = value;
        }
        // With offset 1000, the values 5000 and 5090 map to 1000 and 1090.
        return value - base + offset;
    }
}
