/*
 * Runs a trigger whose wait grows each time it fires. tick returns true only while the timer is
 * started and the throttle counter reports the current interval expired; it then restarts the
 * counter and widens the interval. start does nothing when already active, reset restarts the
 * counter and reloads the interval from the clock, and stop makes every later tick return false.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.util.Clock;
import com.norvanix.util.Throttle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdaptiveTimer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Trigger");

    private Throttle counter = new Throttle();
    private boolean active = false;
    private Clock source;
    private int interval;

    public AdaptiveTimer(Clock source) {
        this.source = source;
        this.interval = source.now();
    }

    public void start() {
        if (active) {
            return;
        }
        reset();
        active = true;
    }

    public void stop() {
        active = false;
    }

    public void reset() {
        counter.update();
        interval = source.now();
    }

    /**
     * Returns true at most once per expired interval. Example: an interval of 1000 becomes
     * (int)(1000*1.41421)=1414 after one firing, then 1999; any product above 10000 is clamped to
     * 10000, so the growth stops there.
     */
    public boolean tick() {
        if (!active) {
            return false;
        }
        if (counter.isExpired(interval)) {
            counter.update();
            // grow the interval by a factor of sqrt(2), capped at 10000
            interval = (int) (interval * Math.sqrt(2));
            if (interval > 10000) {
                interval = 10000;
            }
            return true;
        } else {
            return false;
        }
    }


}
