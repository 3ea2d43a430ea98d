/*
 * Pairs an RTP timestamp with a millisecond time at a clock rate. advance moves both along and
 * keeps the time as a double, so fractional milliseconds add up across steps, while getTime
 * truncates. clone returns a separate copy, which MediaSessionSyncPoint advances so the caller's
 * sample stays unchanged.
 */
package com.norvanix.media.sync;

import com.norvanix.media.utils.ClockUtils;

public class TimePair {
    protected long ts;
    protected double time;
    protected int rate;

    public TimePair( long ts, long time, int rate) {
        this.ts = ts;
        this.time = time;
        this.rate = rate;
    }

    public TimePair( long ts, double time, int rate) {
        this.ts = ts;
        this.time = time;
        this.rate = rate;
    }

    public long getTs() {
        return ts;
    }

    public long getTime() {
        return (long) time;
    }

    public long advance(long ts) {
        double delta = ClockUtils.toMillisExact(ts - this.ts, rate);
        this.time += delta;
        this.ts = ts;
        return (long) time;
    }

    @Override
    public TimePair clone() {
        return new TimePair(ts, time, rate);
    }

    @Override
    public String toString() {
        return "TimePair{" +
                "ts=" + ts +
                ", time=" + (long) time  +
                ", rate=" + rate +
                '}';
    }
}
