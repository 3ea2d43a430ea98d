package com.norvanix.media.utils;

/**
 * Timestamp conversion helpers.
 * Durations may use the exact (not rounded) conversion.
 */
public class TimeUtils {

    // standard clock rate 90000
    public static final int CLOCK_RATE = 90000;

    /**
     * Convert timestamp to millis
     *
     * @param timestamp - source timestamp
     * @param clockRate - clock rate of the source
     * @return timestamp in millis after conversion
     */
    public static long toMillis(long timestamp, long clockRate) {
        // Rounds to the nearest millisecond: 3000 at 90000 gives 33.33, which becomes 33.
        return Math.round(timestamp * 1000.0 / clockRate);
    }

    /**
     * Get millis without rounding to apply later to durations
     *
     * @param timestamp
     * @param clockRate
     * @return
     */
    public static double toMillisExact(long timestamp, long clockRate) {
        return timestamp * 1000.0 / clockRate;
    }

    /**
     * Timestamp from millis
     *
     * @param millis    - value in millis
     * @param clockRate - target clock rate
     * @return timestamp value
     */
    public static long fromMillis(long millis, long clockRate) {
        // Integer division truncates: 33 ms at 90000 gives 2970.
        return millis * clockRate / 1000;
    }

    /**
     * Rescale timestamp
     *
     * @param timestamp - timestamp in sourceClockRate
     * @param source    - source clock rate
     * @param target    - target clock rate
     * @return timestamp in target clock rate
     */
    public static long rescaleTimestamp(long timestamp, long source, long target) {
        // Passes through whole milliseconds, so precision is lost: 3000 at 90000 to 90000 returns
        // 2970.
        return fromMillis(toMillis(timestamp, source), target);
    }

    /**
     * Rescale exact to apply to durations
     *
     * @param timestamp
     * @param source
     * @param target
     * @return
     */
    public static double rescaleExact(long timestamp, long source, long target) {
        // Multiplies before dividing, so a large timestamp times target can overflow long.
        return (timestamp * target) * 1.0 / source;
    }

}
