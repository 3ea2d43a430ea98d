/*
 * Hands out slf4j loggers whose names are prefixed with the client's login, plus the outbound
 * proxy when one is set. A setting read once at construction picks the backing: either a private
 * log4j hierarchy whose root is OFF, or the global repository. When extended logging is on, each
 * requested name gets a prefixed log4j logger with additivity off, writing to one shared file
 * appender that is created lazily under the client's log folder. setLoggerLevel stores a level
 * that later loggers take and applies it to every existing logger whose name contains the prefix.
 * releaseLogger detaches the appender, closes it and shuts the factory down.
 */
package org.slf4j.impl;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.RootLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger for persistent client. Manages logging lifecycle and turning on exended logging, if requested
 */
public class ClientLogProvider {
    private static Logger log = LoggerFactory.getLogger("ClientLogProvider");

    private ClientConfig clientConfig;
    /**
     * One appender shared by every prefixed logger of this client; it is null until the first
     * extended logger is set up, and stays null if creating it threw.
     */
    private Appender appender;
    /**
     * When non-null, overrides the configured level for loggers that enableExtendedLogs sets up
     * afterwards.
     */
    private Level loggerLevel;
    private ILoggerFactory loggerFactory;

    public ClientLogProvider(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        // With a root logger at OFF, the private hierarchy's loggers stay apart from the global
        // log4j configuration.
        if (Settings.ENABLE_NEW_CLIENT_LOGGER.getValue()) {
            loggerFactory = new ClientLoggerFactory(new Hierarchy(new RootLogger(Level.OFF)));
        } else {
            loggerFactory = new StandardLoggerFactory();
        }

    }

    public Logger getLogger(String name) {
        // For example, login "user1" with proxy "px" and name "Net" gives "user1.px.Net".
        String loggerName = getLoggerNamePrefix() + "." + name;
        if (Settings.ENABLE_EXTENDED_LOGGING.getValue()) {
            // Yields the same name as above, but first creates the log4j logger and wires it to
            // the file appender.
            loggerName = enableExtendedLogs(name);
        }
        return loggerFactory.getSlf4jLogger(loggerName);
    }

    /**
     * Create logger with client name prefix if needed, add appender if needed and return the logger name
     */
    public String enableExtendedLogs(String name) {
        setLogAppender();
        // The unprefixed logger only supplies the fallback level used when the configured client
        // level cannot be parsed.
        org.apache.log4j.Logger parentLogger = loggerFactory.getLog4jLogger(name);
        String loggerName = getLoggerNamePrefix() + "." + name;
        org.apache.log4j.Logger logger = loggerFactory.exists(loggerName);
        if (logger == null) {
            logger = loggerFactory.getLog4jLogger(loggerName);
        }
        logger.setLevel(getLogLevel(parentLogger));
        // With additivity off, records go only to this client's appender and not to appenders of
        // parent loggers.
        logger.setAdditivity(false);
        //set INFO level for specific loggers to avoid extra logging
        if (isSupressedLogger(name)) {
            // This replaces the level set just above, including one stored through setLoggerLevel.
            logger.setLevel(Level.INFO);
        }
        // Without this check, repeated calls for the same name would attach the appender again and
        // write each line twice.
        if (!logger.isAttached(appender)) {
            logger.addAppender(appender);
        }
        return loggerName;
    }

    private boolean isSupressedLogger(String name) {
        boolean isSupressedLogger = false;
        String loggerNames = Settings.CLIENT_LOG_EXCLUDE.getValue();
        // A name is suppressed if it contains any non-empty trimmed entry; for example, the entry
        // " Http " matches "HttpPool".
        String[] loggerNamesList = loggerNames.split(",");
        for (String loggerNameToCheck : loggerNamesList) {
            loggerNameToCheck = loggerNameToCheck.trim();
            if (!Strings.isNullOrEmpty(loggerNameToCheck) && name.contains(loggerNameToCheck)) {
                isSupressedLogger = true;
                break;
            }
        }
        return isSupressedLogger;
    }

    private String getLoggerNamePrefix() {
        if (!Strings.isNullOrEmpty(clientConfig.getOutboundProxy())) {
            return clientConfig.getLogin() + "." + clientConfig.getOutboundProxy();

        }
        return clientConfig.getLogin();
    }

    private Level getLogLevel(org.apache.log4j.Logger parentLogger) {
        if (loggerLevel != null) {
            return loggerLevel;
        }
        // Level.toLevel returns the parent's level when the setting names no level; for example,
        // "DEBUG" gives DEBUG, while "verbose" falls back.
        return Level.toLevel(Settings.CLIENT_LOG_LEVEL.getValue(), parentLogger.getLevel());
    }

    private void setLogAppender() {
        if (appender == null) {
            try {
                // The date pattern rolls the file every hour; each line shows time, level, the
                // last part of the logger name padded or cut to 20 characters, the thread and the
                // message.
                appender = new DailyRollingFileAppender(
                        new PatternLayout("%d{HH:mm:ss,SSS} %-5p %20.20c{1} - %t %m%n"),
                        Config.getFullPath("logs/" + clientConfig.getLogFolder() + "/norvanix.log"),
                        "'.'yyyy-MM-dd-HH");
                appender.setName(clientConfig.getLogFolder());
            } catch (IOException e) {
                // Because appender stays null here, the next call to setLogAppender tries to
                // create it again.
                log.error(e.getMessage(), e);
            }
        }
    }

    public void releaseLogger() {
        String loggerNamePrefix = getLoggerNamePrefix();
        // Matching is by substring, so any logger whose name contains the prefix anywhere is
        // affected.
        Enumeration enumeration = loggerFactory.getCurrentLoggers();
        while (enumeration.hasMoreElements()) {
            org.apache.log4j.Logger logger = (org.apache.log4j.Logger) enumeration.nextElement();
            if (logger.getName().contains(loggerNamePrefix)) {
                logger.removeAppender(appender);
            }
        }

        if (appender != null) {
            appender.close();
        }
        // On the standard factory this does nothing; on the client factory it closes and clears
        // the private hierarchy.
        loggerFactory.shutdown();

    }

    public List<org.slf4j.Logger> getLoggers() {
        return null;
    }

    public void setLoggerLevel(Level level) {
        // It is stored first, so loggers set up later through getLogLevel also get this level.
        loggerLevel = level;
        String loggerNamePrefix = getLoggerNamePrefix();
        log.info("Changing logging level to " + level.toString() + " for client " + loggerNamePrefix);
        Enumeration enumeration = loggerFactory.getCurrentLoggers();
        while (enumeration.hasMoreElements()) {
            org.apache.log4j.Logger logger = (org.apache.log4j.Logger) enumeration.nextElement();
            if (logger.getName().contains(loggerNamePrefix)) {
                logger.setLevel(level);
                log.debug("New level " + level.toString() + " for logger " + logger.getName());
            }
        }

    }

    /**
     * Stays null until setLoggerLevel is called.
     */
    public Level getLoggerLevel() {
        return loggerLevel;
    }
}
