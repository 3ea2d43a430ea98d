package com.norvanix.media.stats;

import java.util.ArrayList;

/**
 * Average per one-second bucket over windowSize buckets; only the first sample in each second is
 * kept.
 */
public class SlidingWindowAverage {
    private final ArrayList<Long> samples;
    private final int windowSize;
    private long lastBucket = -1;
    private boolean windowFull = false;

    public SlidingWindowAverage(int windowSize) {
        this.samples = new ArrayList<>(windowSize);
        this.windowSize = windowSize;
    }

    public synchronized void addSample(long units, long timestamp) {
        long currBucket = toSecondBucket(timestamp);
        // Samples with a timestamp in the current or an earlier second are ignored.
        if (lastBucket == -1 || lastBucket < currBucket) {
            dropOldest();
            lastBucket = currBucket;
            samples.add(units);
        }
    }

    private void dropOldest() {
        if (samples.size() >= windowSize) {
            windowFull = true;
            samples.remove(0);
        }
    }

    private long sumSamples() {
        long sum = 0;
        for (Long val : samples) {
            sum += val;
        }
        return sum;
    }

    public synchronized long averageAt(long timestamp) {
        // Returns -1 until windowSize samples have been collected and one has been dropped.
        if (!windowFull) {
            return -1;
        }
        long currBucket = toSecondBucket(timestamp);

        // fill skipped seconds with zero samples
        while (lastBucket < currBucket) {
            // Each second with no sample adds a zero, so a quiet stream decays toward 0.
            addSample(0, 1000 * (lastBucket + 1));
        }
        return Math.round((double) sumSamples() / windowSize);
    }

    private long toSecondBucket(long timestamp) {
        return (long) Math.floor(timestamp / 1000.);
    }
}
