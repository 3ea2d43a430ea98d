package com.norvanix.media.utils;

public class ClockUtils {

    public static final int CLOCK_RATE = 90000;

    /**
     * Example: 3000 ticks at 90000 gives 33.33, which rounds to 33 ms.
     */
    public static long toMillis(long timeStamp, long clockRate) {
        // convert to millis
        return Math.round(timeStamp * 1000.0 / clockRate);
    }

    public static double toMillisExact(long timeStamp, long clockRate) {
        // convert to millis
        return timeStamp * 1000.0 / clockRate;
    }

    public static long msToTicks(long millis, long clockRate) {
        // convert to ticks
        return millis * clockRate / 1000;
    }

    /**
     * Rounding to whole milliseconds loses precision. Example: 3000 ticks at 90000 to 90000 gives
     * 2970.
     */
    public static long rescaleTicks(long timeStamp, long oldClockRate, long newClockRate) {
        // convert to millis
        long millis = toMillis(timeStamp, oldClockRate);
        // convert to new clock rate
        return msToTicks(millis, newClockRate);
    }

    public static double scaleTicksExact(long timeStamp, long oldClockRate, long newClockRate) {
        // convert to new clock rate
        return timeStamp * newClockRate * 1.0 / oldClockRate;
    }

}
