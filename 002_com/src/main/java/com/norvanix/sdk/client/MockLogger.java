/*
 * Implements the whole SLF4J Logger interface by forwarding each call, with the same arguments, to
 * one shared no-operation logger, so no call writes anything or changes any state. The class has
 * no fields of its own beyond that constant, so its instances are interchangeable. A subclass that
 * overrides some methods leaves the rest silent.
 */
package com.norvanix.sdk.client;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.NOPLogger;

/**
 * A logger that discards every message and reports every level as disabled (it hands each call to
 * SLF4J's no-operation logger). Used where logging is suppressed, and as the switched-off side of
 * LoggerProxy, which overrides its methods.
 */
public class MockLogger implements Logger {

    /**
     * One shared instance from SLF4J. Every method below reads only this constant, so the class
     * keeps no mutable state.
     */
    private static final Logger NOP = NOPLogger.NOP_LOGGER;

    /**
     * Returns the no-operation logger's name, not one given to this instance.
     */
    @Override
    public String getName() {
        return NOP.getName();
    }

    /**
     * Each isXxxEnabled method returns whatever the no-operation logger reports, so callers that
     * guard expensive message building skip it.
     */
    @Override
    public boolean isTraceEnabled() {
        return NOP.isTraceEnabled();
    }

    @Override
    public void trace(String msg) {
        NOP.trace(msg);
    }

    @Override
    public void trace(String msg, Object arg) {
        NOP.trace(msg, arg);
    }

    @Override
    public void trace(String msg, Object arg1, Object arg2) {
        NOP.trace(msg, arg1, arg2);
    }

    /**
     * The array is handed on as the single varargs argument, not copied or expanded, and its
     * elements are never formatted.
     */
    @Override
    public void trace(String msg, Object[] arguments) {
        NOP.trace(msg, arguments);
    }

    /**
     * The throwable is dropped with the message, and no stack trace is printed anywhere.
     */
    @Override
    public void trace(String msg, Throwable t) {
        NOP.trace(msg, t);
    }

    /**
     * Marker overloads pass the marker along unchanged. The no-operation logger ignores it, so
     * marked and unmarked calls behave the same.
     */
    @Override
    public boolean isTraceEnabled(Marker marker) {
        return NOP.isTraceEnabled(marker);
    }

    @Override
    public void trace(Marker marker, String msg) {
        NOP.trace(marker, msg);
    }

    @Override
    public void trace(Marker marker, String msg, Object arg) {
        NOP.trace(marker, msg, arg);
    }

    @Override
    public void trace(Marker marker, String msg, Object arg1, Object arg2) {
        NOP.trace(marker, msg, arg1, arg2);
    }

    @Override
    public void trace(Marker marker, String msg, Object[] arguments) {
        NOP.trace(marker, msg, arguments);
    }

    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        NOP.trace(marker, msg, t);
    }

    /**
     * The debug methods mirror the trace ones one for one, each a single forwarding call with no
     * checks or side effects.
     */
    @Override
    public boolean isDebugEnabled() {
        return NOP.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        NOP.debug(msg);
    }

    @Override
    public void debug(String msg, Object arg) {
        // The argument objects are not touched, so their toString is never called and a null
        // argument causes no error.
        NOP.debug(msg, arg);
    }

    @Override
    public void debug(String msg, Object arg1, Object arg2) {
        NOP.debug(msg, arg1, arg2);
    }

    @Override
    public void debug(String msg, Object[] arguments) {
        NOP.debug(msg, arguments);
    }

    @Override
    public void debug(String msg, Throwable t) {
        NOP.debug(msg, t);
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return NOP.isDebugEnabled(marker);
    }

    @Override
    public void debug(Marker marker, String msg) {
        NOP.debug(marker, msg);
    }

    @Override
    public void debug(Marker marker, String msg, Object arg) {
        NOP.debug(marker, msg, arg);
    }

    @Override
    public void debug(Marker marker, String msg, Object arg1, Object arg2) {
        NOP.debug(marker, msg, arg1, arg2);
    }

    @Override
    public void debug(Marker marker, String msg, Object[] arguments) {
        NOP.debug(marker, msg, arguments);
    }

    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        NOP.debug(marker, msg, t);
    }

    /**
     * The info level follows the same forwarding pattern as trace and debug.
     */
    @Override
    public boolean isInfoEnabled() {
        return NOP.isInfoEnabled();
    }

    @Override
    public void info(String msg) {
        NOP.info(msg);
    }

    @Override
    public void info(String msg, Object arg) {
        NOP.info(msg, arg);
    }

    @Override
    public void info(String msg, Object arg1, Object arg2) {
        NOP.info(msg, arg1, arg2);
    }

    @Override
    public void info(String msg, Object[] arguments) {
        NOP.info(msg, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        NOP.info(msg, t);
    }

    /**
     * Gives the same answer as the unmarked check, since the marker plays no part.
     */
    @Override
    public boolean isInfoEnabled(Marker marker) {
        return NOP.isInfoEnabled(marker);
    }

    @Override
    public void info(Marker marker, String msg) {
        NOP.info(marker, msg);
    }

    @Override
    public void info(Marker marker, String msg, Object arg) {
        NOP.info(marker, msg, arg);
    }

    @Override
    public void info(Marker marker, String msg, Object arg1, Object arg2) {
        NOP.info(marker, msg, arg1, arg2);
    }

    @Override
    public void info(Marker marker, String msg, Object[] arguments) {
        NOP.info(marker, msg, arguments);
    }

    @Override
    public void info(Marker marker, String msg, Throwable t) {
        NOP.info(marker, msg, t);
    }

    /**
     * Code that tests this before warning skips its whole warning block when it is given a
     * MockLogger.
     */
    @Override
    public boolean isWarnEnabled() {
        return NOP.isWarnEnabled();
    }

    @Override
    public void warn(String msg) {
        NOP.warn(msg);
    }

    @Override
    public void warn(String msg, Object arg) {
        NOP.warn(msg, arg);
    }

    /**
     * Here the array overload comes before the two-argument one. The order has no effect on which
     * method Java picks.
     */
    @Override
    public void warn(String msg, Object[] arguments) {
        NOP.warn(msg, arguments);
    }

    @Override
    public void warn(String msg, Object arg1, Object arg2) {
        NOP.warn(msg, arg1, arg2);
    }

    @Override
    public void warn(String msg, Throwable t) {
        NOP.warn(msg, t);
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return NOP.isWarnEnabled(marker);
    }

    @Override
    public void warn(Marker marker, String msg) {
        NOP.warn(marker, msg);
    }

    @Override
    public void warn(Marker marker, String msg, Object arg) {
        NOP.warn(marker, msg, arg);
    }

    @Override
    public void warn(Marker marker, String msg, Object arg1, Object arg2) {
        NOP.warn(marker, msg, arg1, arg2);
    }

    @Override
    public void warn(Marker marker, String msg, Object[] arguments) {
        NOP.warn(marker, msg, arguments);
    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        NOP.warn(marker, msg, t);
    }

    /**
     * Even error-level calls are discarded, so a failure logged through this class leaves no
     * record.
     */
    @Override
    public boolean isErrorEnabled() {
        return NOP.isErrorEnabled();
    }

    @Override
    public void error(String msg) {
        NOP.error(msg);
    }

    @Override
    public void error(String msg, Object arg) {
        NOP.error(msg, arg);
    }

    @Override
    public void error(String msg, Object arg1, Object arg2) {
        NOP.error(msg, arg1, arg2);
    }

    @Override
    public void error(String msg, Object[] arguments) {
        NOP.error(msg, arguments);
    }

    /**
     * As with the other levels, the throwable is neither logged nor rethrown, and control returns
     * to the caller at once.
     */
    @Override
    public void error(String msg, Throwable t) {
        NOP.error(msg, t);
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return NOP.isErrorEnabled(marker);
    }

    @Override
    public void error(Marker marker, String msg) {
        NOP.error(marker, msg);
    }

    @Override
    public void error(Marker marker, String msg, Object arg) {
        NOP.error(marker, msg, arg);
    }

    /**
     * With two arguments the placeholders in msg stay unfilled, because no formatting happens at
     * all.
     */
    @Override
    public void error(Marker marker, String msg, Object arg1, Object arg2) {
        NOP.error(marker, msg, arg1, arg2);
    }

    @Override
    public void error(Marker marker, String msg, Object[] arguments) {
        NOP.error(marker, msg, arguments);
    }

    /**
     * A subclass that overrides only some methods keeps these remaining ones silent.
     */
    @Override
    public void error(Marker marker, String msg, Throwable t) {
        NOP.error(marker, msg, t);
    }
}
