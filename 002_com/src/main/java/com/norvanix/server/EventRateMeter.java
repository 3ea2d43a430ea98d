/*
 * Counts two independent kinds of events for a process-wide singleton and reports their rates.
 * Each mark records one occurrence at the current wall-clock time into its own RateWindow, and
 * each getter asks that window for its rate at the current time.
 */
package com.norvanix.server;

import com.norvanix.media.stats.RateWindow;

/**
 * Measures event rate and rate of other events.
 */
public class EventRateMeter {

    private static final EventRateMeter INSTANCE = new EventRateMeter();

    private final RateMeter eventMeter = new RateMeter();
    /**
     * Each meter has its own lock, so marking one kind of event never waits on the other.
     */
    private final Object eventLock = new Object();
    private final RateMeter otherMeter = new RateMeter();
    private final Object otherLock = new Object();

    private EventRateMeter() {
    }

    public static EventRateMeter getInstance() {
        return INSTANCE;
    }

    public void markEvent() {
        synchronized (eventLock) {
            eventMeter.record(1, currentTimeMillis());
        }
    }

    public long getEventRate() {
        synchronized (eventLock) {
            return eventMeter.getRate(currentTimeMillis());
        }
    }

    public void markOther() {
        synchronized (otherLock) {
            otherMeter.record(1, currentTimeMillis());
        }
    }

    public long getOtherRate() {
        synchronized (otherLock) {
            return otherMeter.getRate(currentTimeMillis());
        }
    }

    private long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Both meters share the same RateWindow construction parameters, so their rates are
     * comparable.
     */
    private static final class RateMeter extends RateWindow {

        public RateMeter() {
            super(1000, 1000f);
        }
    }
}
