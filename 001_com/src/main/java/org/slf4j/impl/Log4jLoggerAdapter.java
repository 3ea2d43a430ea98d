/*
 * Passes slf4j calls to one log4j logger and keeps exception counts that all instances share. Each
 * public level method only picks a Level. Plain messages, and messages with a throwable, go
 * straight to log(Level, String, Throwable). The format variants pack their arguments into an
 * array for log(Level, String, Object...), which formats the message and then calls that same
 * method. Counting happens in that last method before its enabled check, so whether an exception
 * is counted depends on which path the call takes.
 */
package org.slf4j.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * slf4j logger writing to a log4j logger. Every exception logged at error level is counted by its
 * class name, for the errors_info group of the server stats.
 */
public final class Log4jLoggerAdapter extends MarkerIgnoringBase {

    private static final long serialVersionUID = 1L;
    /**
     * Passed to log4j as the caller boundary, so location info in the output names the code that
     * called this adapter, not this class.
     */
    private static final String FQCN = Log4jLoggerAdapter.class.getName();
    /**
     * Static, so one map of counts covers every adapter; the keys are Throwable class names such
     * as java.io.IOException.
     */
    private static final ConcurrentHashMap<String, AtomicInteger> EXCEPTIONS = new ConcurrentHashMap<>();

    private final transient org.apache.log4j.Logger logger;

    Log4jLoggerAdapter(org.apache.log4j.Logger logger) {
        this.logger = logger;
        this.name = logger.getName();
    }

    /**
     * @return counts of the exceptions logged at error level, by exception class name
     */
    public static Map<String, AtomicInteger> getExceptions() {
        // Returns the live shared map, not a copy: callers see later increments, and anything they
        // change affects every adapter.
        return EXCEPTIONS;
    }

    /**
     * Formats only when the level is enabled. Because of this, a throwable given as the last
     * format argument reaches the counter only when ERROR is enabled. Example: error("failed {}",
     * 42, ex) gives the message "failed 42" with ex as the throwable.
     */
    private void log(Level level, String format, Object... arguments) {
        if (logger.isEnabledFor(level)) {
            FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
            log(level, tuple.getMessage(), tuple.getThrowable());
        }
    }

    private void log(Level level, String msg, Throwable t) {
        if (t != null && level == Level.ERROR) {
            // computeIfAbsent on the concurrent map creates one counter per class name, even when
            // several threads first meet the same class at once. The count is taken whether or not
            // ERROR output is enabled.
            EXCEPTIONS.computeIfAbsent(t.getClass().getName(), k -> new AtomicInteger()).incrementAndGet();
        }
        if (logger.isEnabledFor(level)) {
            logger.log(FQCN, level, msg, t);
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public void trace(String msg) {
        // The cast is needed because a bare null fits both Throwable and Object[], which would
        // make the call ambiguous. This path also skips formatting, so a "{}" in msg is written as
        // it is.
        log(Level.TRACE, msg, (Throwable) null);
    }

    @Override
    public void trace(String format, Object arg) {
        // Wrapping the single argument in an array sends it down the same formatting path as the
        // varargs overload.
        log(Level.TRACE, format, new Object[]{arg});
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        log(Level.TRACE, format, new Object[]{arg1, arg2});
    }

    @Override
    public void trace(String format, Object... arguments) {
        log(Level.TRACE, format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        log(Level.TRACE, msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        log(Level.DEBUG, msg, (Throwable) null);
    }

    @Override
    public void debug(String format, Object arg) {
        log(Level.DEBUG, format, new Object[]{arg});
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        log(Level.DEBUG, format, new Object[]{arg1, arg2});
    }

    @Override
    public void debug(String format, Object... arguments) {
        log(Level.DEBUG, format, arguments);
    }

    @Override
    public void debug(String msg, Throwable t) {
        log(Level.DEBUG, msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public void info(String msg) {
        log(Level.INFO, msg, (Throwable) null);
    }

    @Override
    public void info(String format, Object arg) {
        log(Level.INFO, format, new Object[]{arg});
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        log(Level.INFO, format, new Object[]{arg1, arg2});
    }

    @Override
    public void info(String format, Object... arguments) {
        log(Level.INFO, format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        log(Level.INFO, msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        // Uses log4j's enabled test for WARN, the same check log() makes, so the answer matches
        // whether warn calls write anything.
        return logger.isEnabledFor(Level.WARN);
    }

    @Override
    public void warn(String msg) {
        log(Level.WARN, msg, (Throwable) null);
    }

    @Override
    public void warn(String format, Object arg) {
        log(Level.WARN, format, new Object[]{arg});
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        log(Level.WARN, format, new Object[]{arg1, arg2});
    }

    @Override
    public void warn(String format, Object... arguments) {
        log(Level.WARN, format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log(Level.WARN, msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isEnabledFor(Level.ERROR);
    }

    @Override
    public void error(String msg) {
        log(Level.ERROR, msg, (Throwable) null);
    }

    @Override
    public void error(String format, Object arg) {
        log(Level.ERROR, format, new Object[]{arg});
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        log(Level.ERROR, format, new Object[]{arg1, arg2});
    }

    @Override
    public void error(String format, Object... arguments) {
        log(Level.ERROR, format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        log(Level.ERROR, msg, t);
    }
}
