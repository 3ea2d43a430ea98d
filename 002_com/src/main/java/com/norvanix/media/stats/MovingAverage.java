/*
 * Keeps a fixed-size circular window of int samples with a running sum, so each sample updates the
 * average in constant time. getAverage returns -1 until the window first fills.
 */
package com.norvanix.media.stats;

import com.norvanix.sdk.setting.Settings;

public class MovingAverage {
    public static final int DEFAULT_WINDOW = Settings.STATS_AVERAGE_CALCULATION_WINDOW.getValue();
    public final int[] samples;
    private int index;
    private int sum;
    private double average = -1;
    private int minimum;
    private int maximum;

    public MovingAverage(){
        this(DEFAULT_WINDOW);
    }

    public MovingAverage(int windowSize) {
        samples = new int[windowSize];
    }

    /**
     * Narrowing to int wraps values outside the int range.
     */
    public void add(long value) {
        addSample((int) value);
    }

    public void addSample(final int value) {
        // not enough data
        if (average == -1) {
            // Warm-up phase. With a window of 3 and samples 2, 4, 6, the sum becomes 12, the
            // average 4.0, and index is parked at 2.
            samples[index++] = value;
            if (index == samples.length) {
                index = samples.length - 1;
                for (int i = 0; i < samples.length; i++) {
                    sum += samples[i];
                }
                average = (double) sum / (double) samples.length;
            }
            return;
        }
        // average calculated
        index++;
        // Because index was parked on the last slot, the next sample wraps to slot 0 and replaces
        // the oldest value. Continuing the example, adding 9 gives sum 12-2+9 = 19 and average
        // 6.33.
        if (index == samples.length) {
            index = 0;
        }
        sum -= samples[index];
        sum += value;
        samples[index] = value;
        average = (double) sum / (double) samples.length;
        // Minimum and maximum start at 0 and are updated only from samples added after warm-up.
        minimum = Math.min(minimum, value);
        maximum = Math.max(maximum, value);
    }

    public double getAverage() {
        return average;
    }

    public int getMin() {
        return minimum;
    }

    public int getMax() {
        return maximum;
    }
}
