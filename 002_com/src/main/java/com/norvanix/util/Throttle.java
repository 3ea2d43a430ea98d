/*
 * Holds a timestamp as its Date value. It starts at creation and update resets it to now;
 * isExpired and getElapsed measure milliseconds since then.
 */
package com.norvanix.util;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Throttle extends Date {

    Logger logger = LoggerFactory.getLogger("Timestamp");
    public static final int SCALE = 4;

    public Throttle() {
        super((new Date().getTime()));
    }

    public void update() {
        long l = new Date().getTime();
        setTime(l);
        if (logger.isDebugEnabled()) {
            logger.debug("update ts: " + l);
        }
    }

    public boolean isExpired(long thta) {
        Date now = new Throttle();
        // The test is strictly greater: created at 1000 and checked at 1500 with thta 500 gives
        // 500 > 500, so not yet expired.
        return (now.getTime() - this.getTime()) > thta;
    }

    // Never returns 0, so the result is safe to divide by
    public long getElapsed() {
        long elapsed = (new Long((new Date().getTime())) - this.getTime());
        if (elapsed == 0) {
            elapsed = 1;
        }
        return elapsed;
    }}
