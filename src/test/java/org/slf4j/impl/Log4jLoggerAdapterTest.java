package org.slf4j.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.slf4j.Logger;

/**
 * The slf4j binding hands out one log4j backed logger a name, and errors logged with an exception
 * are counted by exception class for the server stats.
 */
public class Log4jLoggerAdapterTest {

    @Test
    public void bindingCountsLoggedErrors() {
        Logger logger = StaticLoggerBinder.getSingleton().getLoggerFactory().getLogger("stats-test");
        // The same name gives the same logger instance.
        assertSame(logger, StaticLoggerBinder.getSingleton().getLoggerFactory().getLogger("stats-test"));

        String key = IllegalStateException.class.getName();
        AtomicInteger before = Log4jLoggerAdapter.getExceptions().get(key);
        // The counts are static and may already hold errors from earlier tests, so only the
        // increase is checked.
        int start = before == null ? 0 : before.get();
        logger.error("failed {}", "once", new IllegalStateException("boom"));
        // Warnings are not counted, even with an exception.
        logger.warn("not counted", new IllegalStateException("warn"));
        assertEquals(start + 1, Log4jLoggerAdapter.getExceptions().get(key).get());
        // A class never logged has no entry at all, rather than a zero count.
        assertNull(Log4jLoggerAdapter.getExceptions().get(IllegalArgumentException.class.getName()));
    }
}
