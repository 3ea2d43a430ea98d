/*
 * Returns true on every interval-th tick; interval 0 turns it off.
 */
package com.norvanix.rels.event;

public class SampleCounter {

    private int count = 0;
    private int interval = 1000;

    public SampleCounter() {
    }

    public SampleCounter(int interval) {
        this.interval = interval;
    }

    public boolean tick() {
        if (interval == 0) {
            return false;
        }
        count++;
        // With interval 1000, the tick that reaches Integer.MAX_VALUE resets count to 0 and so
        // also returns true.
        if (count == Integer.MAX_VALUE) {
            count = 0;
        }
        return count % interval == 0;
    }

    public void reset() {
        count = 0;
    }
}
