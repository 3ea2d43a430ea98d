/*
 * Reads the system clock as milliseconds, or as microseconds at millisecond resolution.
 */
package com.norvanix.media.sync;

public class Clock {

    public static long getMicros() {
        return System.currentTimeMillis() * 1000;
    }

    public static long getMillis() {
        return System.currentTimeMillis();
    }
}
