/*
 * Time pair whose advance adds the raw timestamp difference as milliseconds and ignores any clock
 * rate, so ts 1000 to 1250 adds 250 ms. Without a given time it starts at the current wall clock.
 */
package com.norvanix.media.sync;

public class UnclockedTimePair extends TimePair{

    public UnclockedTimePair(long ts) {
        this( ts, System.currentTimeMillis());
    }

    public UnclockedTimePair(long ts, long time) {
        super(ts, time, 0);
    }

    public UnclockedTimePair(long ts, double time) {
        super(ts, time, 0);
    }

    @Override
    public long advance(long ts) {
        long delta = ts - this.ts;
        this.time += delta;
        this.ts = ts;
        return (long) time;
    }

    @Override
    public UnclockedTimePair clone() {
        return new UnclockedTimePair(ts, time);
    }
}
