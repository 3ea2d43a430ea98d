/*
 * Hands out SLF4J loggers whose names carry a client id prefix and a fixed suffix, and can route
 * them to a per-client log file that rolls every hour. The constructor picks the logger factory
 * once. getLogger builds the name and, when extended logging is on, goes through configureLogger,
 * which creates the shared file appender on first use, sets the level and cuts the logger off from
 * its parents. A level given to setLevel is kept so that loggers configured later pick it up, and
 * it is also pushed to loggers that already exist. shutdown detaches the appender from this
 * client's loggers, closes it and shuts the factory down.
 */
package com.norvanix.routing.logging;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.ClientLoggerFactory;
import org.slf4j.impl.ILoggerFactory;
import org.slf4j.impl.StandardLoggerFactory;

/**
 * Client log provider based on log4j
 */
public class ClientLogProvider implements LogProvider {
    private static Logger LOG = LoggerFactory.getLogger("ClientLogProvider");
    private static final String LOG_ROOT = "sfu";
    /**
     * Single file appender shared by every logger this provider configures; it stays null until
     * configureLogger runs, or if creating it failed.
     */
    private Appender appender;
    private final String clientId;
    private final String suffix;
    /**
     * Explicit level from setLevel; while it is null, resolveLevel falls back to the client log
     * level setting.
     */
    private Level level;
    private ILoggerFactory loggerFactory;

    public ClientLogProvider(String clientId, String suffix) {
        this.clientId = clientId;
        this.suffix = suffix;
        // With the new client logger, loggers live in a private log4j hierarchy whose root level
        // is OFF, so a logger that gets no level of its own inherits OFF.
        if (Settings.ENABLE_NEW_CLIENT_LOGGER.getValue()) {
            loggerFactory = new ClientLoggerFactory(new org.apache.log4j.Hierarchy(new org.apache.log4j.spi.RootLogger(Level.OFF)));// Swallow all logs
        } else {
            loggerFactory = new StandardLoggerFactory();
        }
    }

    @Override
    public Logger getLogger(String name) {
        // Example: client c1, name com.a.Foo and suffix -pub give c1.com.a.Foo-pub;
        // configureLogger builds the same name, so both branches ask the factory for the same
        // logger.
        String loggerName = getClientId() + "." + name + suffix;
        if (Settings.ENABLE_EXTENDED_LOGGING.getValue()) {
            loggerName = configureLogger(name, suffix);
        }
        return loggerFactory.getSlf4jLogger(loggerName);
    }

    @Override
    public Logger getLogger(Class aClass) {
        return getLogger(aClass.getName());
    }

    /**
     * Uses dashes rather than dots: client c1, suffix pub and name Foo give c1-pub-Foo, and an
     * empty suffix gives c1--Foo.
     */
    @Override
    public String buildName(String name) {
        return getClientId() + "-" + suffix + "-" + name;
    }

    /**
     * Logger naming convention:
     * clientId.name + loggerSuffix
     *<p/>
     * logger level resolution:
     * 1. if specific level is set, use it ignoring all other settings
     * 2. otherwise use the client log level setting, falling back to the level of the logger with the given name
     * 3. excluded loggers are set to INFO
     * @param name Logger prefix to create a new logger
     * @param loggerSuffix Suffix to identify a new logger
     * @return name of the configured logger
     */
    public String configureLogger(String name, String loggerSuffix) {
        ensureAppender();
        // The logger named by name alone, without the client prefix, only supplies the fallback
        // level for resolveLevel.
        org.apache.log4j.Logger old = loggerFactory.getLog4jLogger(name);
        String loggerName = getClientId() + "." + name + loggerSuffix;
        org.apache.log4j.Logger logger = loggerFactory.exists(loggerName);
        if (logger == null) {
            logger = loggerFactory.getLog4jLogger(loggerName);
        }
        logger.setLevel(resolveLevel(old));
        // With additivity off, events stay out of parent appenders and go only to this client's
        // file.
        logger.setAdditivity(false);
        // The exclusion check runs after resolveLevel, so it replaces whatever level was chosen
        // there, including an explicit setLevel value.
        if (isExcluded(name)) {
            logger.setLevel(org.apache.log4j.Level.INFO);
        }
        // This check stops repeated configureLogger calls for the same name from attaching the
        // appender twice and writing each line twice.
        if (!logger.isAttached(appender)) {
            logger.addAppender(appender);
        }
        return loggerName;
    }

    private boolean isExcluded(String name) {
        // Entries are comma-separated and trimmed, blank ones are skipped, and a match is any
        // entry that is a substring of the name, so ice matches com.a.ice.Agent.
        String[] ss = Settings.CLIENT_LOG_EXCLUDE.getValue().split(",");
        for (String s1 : ss) {
            String s2 = s1.trim();
            if (!Strings.isNullOrEmpty(s2) && name.contains(s2)) {
                return true;
            }
        }
        return false;
    }

    private String getClientId() {
        return clientId;
    }

    private Level resolveLevel(org.apache.log4j.Logger defaultLogger) {
        if (level != null) {
            return level;
        }
        // Level.toLevel returns the fallback when the setting is null or not a level name, so an
        // unknown value keeps the unprefixed logger's level. That level may itself be null, in
        // which case the logger inherits from its parent.
        return Level.toLevel(Settings.CLIENT_LOG_LEVEL.getValue(), defaultLogger.getLevel());
    }

    private void ensureAppender() {
        if (appender == null) {
            try {
                appender = new org.apache.log4j.DailyRollingFileAppender(
                        new org.apache.log4j.PatternLayout("%d{HH:mm:ss,SSS} %-5p %20.20c{1} - %t %m%n"),
                        Config.getFullPath("logs/" + LOG_ROOT + "/" + clientId + "/norvanix.log"), "'.'yyyy-MM-dd-HH"//Generate new appender for each hour
                );
                appender.setName(LOG_ROOT + "/" + clientId);
            } catch (IOException e) {
                // If creation fails, appender stays null and the next configureLogger call tries
                // again.
                LOG.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void shutdown() {
        String id = getClientId();
        // Matching is by substring, so any logger whose name contains the client id anywhere is
        // detached.
        Enumeration currentLoggers = loggerFactory.getCurrentLoggers();
        while (currentLoggers.hasMoreElements()) {
            org.apache.log4j.Logger logger = (org.apache.log4j.Logger) currentLoggers.nextElement();
            if (logger.getName().contains(id)) {
                logger.removeAppender(appender);
            }
        }
        if (appender != null) {
            appender.close();
        }
        loggerFactory.shutdown();
    }

    public List<Logger> getLoggers() {
        return null;
    }

    /**
     * Sets the level for all loggers of this client
     */
    public void setLevel(Level level) {
        // The level is stored first so that loggers configured later get it, then applied to
        // existing ones. It must be non-null because of the toString call in the log line.
        this.level = level;
        String id = getClientId();
        LOG.info("Changing logging level to " + level.toString() + " for client " + id);
        Enumeration currentLoggers = loggerFactory.getCurrentLoggers();
        while (currentLoggers.hasMoreElements()) {
            org.apache.log4j.Logger logger = (org.apache.log4j.Logger) currentLoggers.nextElement();
            if (logger.getName().contains(id)) {
                logger.setLevel(level);
                LOG.debug("New level " + level.toString() + " for logger " + logger.getName());
            }

        }
    }

    public Level getLevel() {
        return level;
    }
}
