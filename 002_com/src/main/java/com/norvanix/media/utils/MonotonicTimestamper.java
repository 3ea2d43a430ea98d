/*
 * After markFloor, timestamps below the highest value returned before the mark are replaced by
 * successive values just above it (floor+1, floor+2, ...). Before any mark, every value passes
 * through unchanged.
 */
package com.norvanix.media.utils;

public class MonotonicTimestamper {
    private long lastValue = Long.MIN_VALUE;
    private long floorValue = Long.MIN_VALUE;

    public long next(long timestamp) {
        if (timestamp< floorValue) {
            timestamp = ++floorValue;
        }
        if (lastValue< timestamp) {
            lastValue = timestamp;
        }
        return timestamp;
    }

    public void markFloor() {
        floorValue = lastValue;
    }
}
