/*
 * Keeps two separate per-second rate windows in a singleton, one for commands and one for events.
 * Each window has its own lock, so recording commands never waits on event traffic. Every record
 * and read passes the current wall-clock milliseconds to the window.
 */
package com.norvanix.server;

import com.norvanix.media.stats.RateWindow;

/**
 * Tracks the rates of recorded commands and events.
 */
public class RequestRateTracker {

    private static final RequestRateTracker INSTANCE = new RequestRateTracker();

    private final RateCounter commandCounter = new RateCounter();
    /**
     * Guards commandCounter; this class touches the counter only while holding this lock, and
     * eventLock does the same for eventCounter.
     */
    private final Object commandLock = new Object();

    private final RateCounter eventCounter = new RateCounter();
    private final Object eventLock = new Object();

    private RequestRateTracker() {}

    /**
     * Returns the singleton instance.
     */
    public static RequestRateTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Records one command.
     */
    public void recordCommand() {
        synchronized (commandLock) {
            commandCounter.record(1L, now());
        }
    }

    /**
     * Returns the current command rate.
     */
    public long getCommandRate() {
        synchronized (commandLock) {
            return commandCounter.getRate(now());
        }
    }

    /**
     * Records one event.
     */
    public void recordEvent() {
        synchronized (eventLock) {
            eventCounter.record(1L, now());
        }
    }

    /**
     * Returns the current event rate.
     */
    public long getEventRate() {
        synchronized (eventLock) {
            return eventCounter.getRate(now());
        }
    }

    /**
     * currentTimeMillis follows the system clock, so both counters are timed on the same
     * wall-clock base.
     */
    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Fixes the RateWindow constructor arguments, so both counters are set up identically.
     */
    private static final class RateCounter extends RateWindow {

        public RateCounter() {
            super(1000, 1000f);
        }
    }
}
