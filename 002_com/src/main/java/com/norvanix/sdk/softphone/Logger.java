package com.norvanix.sdk.softphone;

import org.slf4j.LoggerFactory;

/**
 * The shared logger of the plug-in generation (Logger.logger). Messages with a detail level go to
 * info only when the level does not exceed the verbosity set by init(); "log_level" in the plug-in
 * config, 0 until init() has run.
 */
public class Logger {

    public static final Logger logger = new Logger();

    private final org.slf4j.Logger log = LoggerFactory.getLogger("com.norvanix");
    /**
     * Volatile so that a level set by init() on one thread is seen by callers on other threads.
     */
    private volatile int verbose = 0;

    /**
     * Reads the config once; a later change to log_level takes effect only when init() runs again.
     */
    public static void init() {
        logger.verbose = com.norvanix.sdk.rtmp.Config.getInstance().getIntProperty("log_level", 0);
    }

    public void info(String message) {
        log.info(message);
    }

    public void info(int level, String message) {
        // Level 0 reaches info whenever log_level is not negative; higher levels reach it only
        // once log_level is raised to them.
        if (level <= verbose) {
            log.info(message);
        } else {
            // Messages above the verbosity are not dropped; they go to debug.
            log.debug(message);
        }
    }

    public void debug(String message) {
        log.debug(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public void error(Throwable e) {
        log.error(e.getMessage(), e);
    }

    public void error(String message, Throwable e) {
        log.error(message, e);
    }

    /**
     * Logs a SIP message that went in or out: direction, method (or CSeq method) and the whole
     * message text.
     */
    public void sipLog(String direction, String method, String message) {
        log.info(direction + method + "\n" + message);
    }
}
