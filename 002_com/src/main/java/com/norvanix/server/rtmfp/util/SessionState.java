package com.norvanix.server.rtmfp.util;

/**
 * Round trip state of one RTMFP session: the last ping measured from the echoed time, and the
 * timer interval derived from it (twice the ping, at least 200 ms, 1000 ms while no ping is known).
 */
public class SessionState implements Clock {

    private static final int MIN_INTERVAL = 200;
    private static final int DEFAULT_INTERVAL = 1000;

    private volatile int ping = -1;

    /**
     * A negative ping (echo time ahead of now) is not kept.
     */
    public void updatePing(int ping) {
        if (ping >= 0) {
            this.ping = ping;
        }
    }

    public int getPing() {
        return ping;
    }

    @Override
    public int now() {
        int last = ping;
        return last < 0 ? DEFAULT_INTERVAL : Math.max(MIN_INTERVAL, 2 * last);
    }
}
