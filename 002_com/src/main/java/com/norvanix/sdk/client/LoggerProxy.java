/*
 * Routes SLF4J logging calls either to a logger obtained from a ClientLogProvider or to the
 * inherited MockLogger handling, depending on the log4jLoggerEnabled flag. The constructor reads
 * Settings.SUPPRESS_DYNAMIC_LOGS to set the flag's starting value, and fetches the provider's
 * logger at once only when suppression is off. setLog4jLoggerEnabled can switch routing later, and
 * createLog4jLogger makes sure the delegate exists before the flag allows calls to reach it. The
 * level checks test the same flag as the output methods, so a guard and the call it guards go to
 * the same target.
 */
package com.norvanix.sdk.client;

import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.impl.ClientLogProvider;

/**
 * Holds one name. getName returns it, and it is also the key for both provider calls, getLogger
 * and enableExtendedLogs, so turning delegation on and off never changes which provider entry this
 * proxy uses.
 */
public class LoggerProxy extends MockLogger {

    /**
     * Stays null until createLog4jLogger runs, and stays null for good if suppression was on at
     * construction and delegation is never enabled. The overrides dereference it only while
     * log4jLoggerEnabled is true, so the flag must never become true before this field is set.
     */
    private Logger log4jLogger;
    /**
     * Kept for the proxy's lifetime because enabling delegation after construction needs the
     * provider again, either to fetch the logger or to request extended logs.
     */
    private  ClientLogProvider clientLogProvider;
    private String name;
    /**
     * Starts true, so the constructor only has to clear it when suppression is on. The overrides
     * read it on every call, which means a change applies from the next logging call.
     */
    private boolean log4jLoggerEnabled = true;


    /**
     * Example: with SUPPRESS_DYNAMIC_LOGS true, the flag becomes false, no logger is fetched, and
     * output goes to the superclass until setLog4jLoggerEnabled(true). With it false, the logger
     * is fetched here and the flag stays true.
     */
    public LoggerProxy(String name, ClientLogProvider clientLogProvider) {
        this.clientLogProvider = clientLogProvider;
        this.name = name;
        if(Settings.SUPPRESS_DYNAMIC_LOGS.getValue()) {
            this.log4jLoggerEnabled = false;
        }else {
            createLog4jLogger();
        }
    }

    /**
     * The logger is created before the flag is stored, so the field is set by the time the flag
     * reads true. Passing false only flips the flag and keeps the fetched logger, so a later true
     * takes the enableExtendedLogs branch rather than fetching again. Passing true while already
     * enabled also ends in enableExtendedLogs.
     */
    public void setLog4jLoggerEnabled(boolean log4jLoggerEnabled) {
        if(log4jLoggerEnabled) createLog4jLogger();
        this.log4jLoggerEnabled = log4jLoggerEnabled;
    }

    /**
     * The first call asks the provider for the named logger. Any later call, once the field is
     * set, leaves the logger in place and asks the provider to enable extended logs for the same
     * name.
     */
    private void createLog4jLogger() {
        if(this.log4jLogger == null) {
            this.log4jLogger = clientLogProvider.getLogger(name);
        }else {
            clientLogProvider.enableExtendedLogs(name);
        }
    }

    /**
     * Returns the constructor's name whichever target is active, so the reported name does not
     * depend on the flag.
     */
    @Override
    public String getName() {
        return name;
    }


    /**
     * Asks the delegate only while the flag is on. A caller that checks this before building a
     * costly message then gets the answer from the logger that would actually receive it.
     */
    @Override
    public boolean isTraceEnabled() {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isTraceEnabled();
        else
            return super.isTraceEnabled();
    }

    @Override
    public void trace(String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(s);
        else
            super.trace(s);
    }

    @Override
    public void trace(String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(s, o);
        else
            super.trace(s, o);
    }

    @Override
    public void trace(String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(s, o, o1);
        else
            super.trace(s, o, o1);
    }

    /**
     * The argument array is passed on unchanged, so the chosen target does the placeholder
     * substitution with the caller's values.
     */
    @Override
    public void trace(String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(s, objects);
        else
            super.trace(s, objects);
    }

    /**
     * The throwable travels to the same target as the message, so the text and its stack trace
     * stay together in one output.
     */
    @Override
    public void trace(String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(s, throwable);
        else
            super.trace(s, throwable);
    }

    /**
     * The marker is tested by whichever target is active. The same marker can therefore get
     * different answers before and after setLog4jLoggerEnabled is called.
     */
    @Override
    public boolean isTraceEnabled(Marker marker) {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isTraceEnabled(marker);
        else
            return super.isTraceEnabled(marker);
    }

    @Override
    public void trace(Marker marker, String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(marker, s);
        else
            super.trace(marker, s);
    }

    @Override
    public void trace(Marker marker, String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(marker, s, o);
        else
            super.trace(marker, s, o);
    }

    @Override
    public void trace(Marker marker, String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(marker, s, o, o1);
        else
            super.trace(marker, s, o, o1);
    }

    @Override
    public void trace(Marker marker, String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(marker, s, objects);
        else
            super.trace(marker, s, objects);
    }

    @Override
    public void trace(Marker marker, String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.trace(marker, s, throwable);
        else
            super.trace(marker, s, throwable);
    }

    /**
     * Debug checks follow the same switch as trace. A delegate set above debug level answers false
     * here while delegation is on.
     */
    @Override
    public boolean isDebugEnabled() {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isDebugEnabled();
        else
            return super.isDebugEnabled();
    }

    @Override
    public void debug(String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(s);
        else
            super.debug(s);
    }

    @Override
    public void debug(String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(s, o);
        else
            super.debug(s, o);
    }

    @Override
    public void debug(String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(s, o, o1);
        else
            super.debug(s, o, o1);
    }

    @Override
    public void debug(String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(s, objects);
        else
            super.debug(s, objects);
    }

    @Override
    public void debug(String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(s, throwable);
        super.debug(s, throwable);
    }

    /**
     * Marker form of the debug check. It uses the same flag read as the plain form, so both agree
     * on which logger decides.
     */
    @Override
    public boolean isDebugEnabled(Marker marker) {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isDebugEnabled(marker);
        else
            return super.isDebugEnabled(marker);
    }

    @Override
    public void debug(Marker marker, String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(marker, s);
        else
            super.debug(marker, s);
    }

    @Override
    public void debug(Marker marker, String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(marker, s, o);
        else
            super.debug(marker, s, o);
    }

    @Override
    public void debug(Marker marker, String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(marker, s, o, o1);
        else
            super.debug(marker, s, o, o1);
    }

    @Override
    public void debug(Marker marker, String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(marker, s, objects);
        else
            super.debug(marker, s, objects);
    }

    @Override
    public void debug(Marker marker, String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.debug(marker, s, throwable);
        else
            super.debug(marker, s, throwable);
    }

    /**
     * The info level answer comes from the provider's logger only while the flag is true.
     * Otherwise the inherited answer is returned.
     */
    @Override
    public boolean isInfoEnabled() {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isInfoEnabled();
        else
            return super.isInfoEnabled();
    }

    @Override
    public void info(String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(s);
        else
            super.info(s);
    }

    @Override
    public void info(String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(s, o);
        else
            super.info(s, o);
    }

    @Override
    public void info(String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(s, o, o1);
        else
            super.info(s, o, o1);
    }

    @Override
    public void info(String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(s, objects);
        else
            super.info(s, objects);
    }

    @Override
    public void info(String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(s, throwable);
        else
            super.info(s, throwable);
    }

    /**
     * Like the other marker checks, this one needs log4jLogger to be non-null whenever the flag is
     * true, which createLog4jLogger guarantees.
     */
    @Override
    public boolean isInfoEnabled(Marker marker) {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isInfoEnabled(marker);
        else
            return super.isInfoEnabled(marker);
    }

    @Override
    public void info(Marker marker, String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(marker, s);
        else
            super.info(marker, s);
    }

    @Override
    public void info(Marker marker, String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(marker, s, o);
        else
            super.info(marker, s, o);
    }

    @Override
    public void info(Marker marker, String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(marker, s, o, o1);
        else
            super.info(marker, s, o, o1);
    }

    @Override
    public void info(Marker marker, String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(marker, s, objects);
        else
            super.info(marker, s, objects);
    }

    @Override
    public void info(Marker marker, String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.info(marker, s, throwable);
        else
            super.info(marker, s, throwable);
    }

    /**
     * Warn checks read the flag at call time. A toggle made between a check and the following warn
     * call can send that call to the other target.
     */
    @Override
    public boolean isWarnEnabled() {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isWarnEnabled();
        else
            return super.isWarnEnabled();
    }

    @Override
    public void warn(String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(s);
        else
            super.warn(s);
    }

    @Override
    public void warn(String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(s, o);
        else
            super.warn(s, o);
    }

    /**
     * The array overload is routed by the same flag as the one- and two-argument forms, so the
     * number of arguments never changes the target.
     */
    @Override
    public void warn(String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(s, objects);
        else
            super.warn(s, objects);
    }

    @Override
    public void warn(String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(s, o, o1);
        else
            super.warn(s, o, o1);
    }

    @Override
    public void warn(String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(s, throwable);
        else
            super.warn(s, throwable);
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isWarnEnabled(marker);
        else
            return super.isWarnEnabled(marker);
    }

    @Override
    public void warn(Marker marker, String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(marker, s);
        else
            super.warn(marker, s);
    }

    @Override
    public void warn(Marker marker, String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(marker, s, o);
        else
            super.warn(marker, s, o);
    }

    @Override
    public void warn(Marker marker, String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(marker, s, o, o1);
        else
            super.warn(marker, s, o, o1);
    }

    @Override
    public void warn(Marker marker, String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(marker, s, objects);
        else
            super.warn(marker, s, objects);
    }

    @Override
    public void warn(Marker marker, String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.warn(marker, s, throwable);
        else
            super.warn(marker, s, throwable);
    }

    /**
     * Error level check. When the flag is false it returns the superclass result, not the
     * delegate's.
     */
    @Override
    public boolean isErrorEnabled() {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isErrorEnabled();
        else
            return super.isErrorEnabled();
    }

    @Override
    public void error(String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(s);
        else
            super.error(s);
    }

    @Override
    public void error(String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(s, o);
        else
            super.error(s, o);
    }

    @Override
    public void error(String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(s, o, o1);
        else
            super.error(s, o, o1);
    }

    @Override
    public void error(String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(s, objects);
        else
            super.error(s, objects);
    }

    @Override
    public void error(String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(s, throwable);
        else
            super.error(s, throwable);
    }

    /**
     * Without an else, the return inside the if ends the method when the flag is on. The fallback
     * return is reached only when the flag is false, which is the same routing as the other
     * checks.
     */
    @Override
    public boolean isErrorEnabled(Marker marker) {
        if (this.log4jLoggerEnabled)
            return this.log4jLogger.isErrorEnabled(marker);
        return super.isErrorEnabled(marker);
    }

    @Override
    public void error(Marker marker, String s) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(marker, s);
        else
            super.error(marker, s);
    }

    @Override
    public void error(Marker marker, String s, Object o) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(marker, s, o);
        else
            super.error(marker, s, o);
    }

    @Override
    public void error(Marker marker, String s, Object o, Object o1) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(marker, s, o, o1);
        else
            super.error(marker, s, o, o1);
    }

    @Override
    public void error(Marker marker, String s, Object[] objects) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(marker, s, objects);
        else
            super.error(marker, s, objects);
    }

    /**
     * Example: after setLog4jLoggerEnabled(false), this call goes to super.error with the marker,
     * message and throwable, even though log4jLogger still holds the fetched logger.
     */
    @Override
    public void error(Marker marker, String s, Throwable throwable) {
        if (this.log4jLoggerEnabled)
            this.log4jLogger.error(marker, s, throwable);
        else
            super.error(marker, s, throwable);
    }
}
