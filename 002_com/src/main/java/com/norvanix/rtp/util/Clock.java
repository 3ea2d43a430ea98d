package com.norvanix.rtp.util;

/**
 * Wall clock of the RTP stack in milliseconds.
 */
public final class Clock {

    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMs() {
        // Returns the same value as now(): epoch milliseconds from currentTimeMillis.
        return now();
    }
}
