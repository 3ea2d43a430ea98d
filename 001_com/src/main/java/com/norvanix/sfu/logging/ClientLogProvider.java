/*
 * Hands out slf4j loggers named after a client id and, when extended logging is on, sets each one
 * up to write only to a per-client file. The constructor picks the logger factory once. getLogger
 * builds the prefixed name and, with extended logging, goes through setupLogger, which lazily
 * creates the shared appender, sets the level and attaches the appender. setLevel stores an
 * override that later setupLogger calls pick up, and it also applies that override to existing
 * loggers whose names contain the client id. shutdown detaches and closes the appender before
 * shutting down the factory.
 */
package com.norvanix.sfu.logging;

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
import org.slf4j.impl.ClientLoggerFactory;
import org.slf4j.impl.ILoggerFactory;
import org.slf4j.impl.StandardLoggerFactory;

public class ClientLogProvider implements LogProvider {
    private static Logger log = LoggerFactory.getLogger("ClientLogProvider");
    private static final String moduleName = "sfu";
    private final String clientId;
    private final String loggerSuffix;
    private Appender fileAppender;
    /**
     * Null until setLevel is called; once set, resolveLevel returns it in place of the configured
     * level.
     */
    private Level levelOverride;

    private ILoggerFactory loggerFactory;

    public ClientLogProvider(String clientId, String loggerSuffix) {
        this.clientId = clientId;
        this.loggerSuffix = loggerSuffix;
        if (Settings.ENABLE_NEW_CLIENT_LOGGER.getValue()) {
            // The new factory gets a separate log4j hierarchy whose root logger is OFF, so a
            // logger in it with no level of its own inherits OFF.
            loggerFactory = new ClientLoggerFactory(new Hierarchy(new RootLogger(Level.OFF)));
        } else {
            loggerFactory = new StandardLoggerFactory();
        }
    }

    @Override
    public Logger getLogger(String name) {
        // Example: client c7, name Foo and suffix -a give c7.Foo-a; setupLogger builds the same
        // name, so the flag only decides whether the logger is also set up.
        String fullName = getClientId() + "." + name + loggerSuffix;
        if (Settings.ENABLE_EXTENDED_LOGGING.getValue()) {
            fullName = setupLogger(name, loggerSuffix);
        }

        return loggerFactory.getSlf4jLogger(fullName);
    }

    @Override
    public Logger getLogger(Class type) {
        return getLogger(type.getName());
    }

    @Override
    public String decorateName(String name) {
        // Uses dashes, not getLogger's dot: client c7, an empty suffix and name ice yield c7--ice.
        return getClientId() + "-" + loggerSuffix + "-" + name;
    }

    /**
     * Returns the prefixed name after setting up the log4j logger behind it; a repeated call for
     * the same name reuses that logger and sets its level again.
     */
    public String setupLogger(String name, String suffix) {
        ensureFileAppender();
        org.apache.log4j.Logger origin = loggerFactory.getLog4jLogger(name);
        String fullName = getClientId() + "." + name + suffix;
        org.apache.log4j.Logger targetLogger = loggerFactory.exists(fullName);
        if (targetLogger == null) {
            // create new logger with clientId prefix and original name as postfix
            targetLogger = loggerFactory.getLog4jLogger(fullName); 
        }

        // The level of the unprefixed logger serves only as the fallback inside resolveLevel.
        Level level = resolveLevel(origin);
        targetLogger.setLevel(level);
        // Turning additivity off keeps these events out of parent loggers' appenders, so they
        // reach only the client file.
        targetLogger.setAdditivity(false);

        // Exclusion wins over both the configured level and a setLevel override.
        if (isExcluded(name)) {
            targetLogger.setLevel(Level.INFO);
        }

        // Without this check, repeated setup of one name would attach the appender twice and write
        // every line twice.
        if (!targetLogger.isAttached(fileAppender)) {
            targetLogger.addAppender(fileAppender);
        }

        return fullName;
    }

    /**
     * Splits the setting on commas, trims each entry and skips empty ones, then tests each entry
     * as a substring; with "Ice, ,Dtls" the name DtlsConnection matches.
     */
    private boolean isExcluded(String name) {
        String excludeList = Settings.CLIENT_LOG_EXCLUDE.getValue();
        String[] excludes = excludeList.split(",");
        for (String item : excludes) {
            String exclude = item.trim();
            if (!Strings.isNullOrEmpty(exclude) && name.contains(exclude)) {
                return true;
            }
        }
        return false;
    }

    private String getClientId() {
        return clientId;
    }

    /**
     * Level.toLevel falls back to the origin logger's own level when the setting names no known
     * level; that level is null when the origin has none assigned.
     */
    private Level resolveLevel(org.apache.log4j.Logger originLogger) {
        if (levelOverride != null) {
            return levelOverride;
        }

        org.apache.log4j.Logger currentLogger = originLogger;
        Level defaultLevel = Level.toLevel(Settings.CLIENT_LOG_LEVEL.getValue(), currentLogger.getLevel());
        Level level = defaultLevel;

        return level;
    }

    /**
     * Creates one appender per provider and shares it among every logger set up here; on
     * IOException it logs the error and leaves the field null, so the next call tries again.
     */
    private void ensureFileAppender() {
        if (fileAppender == null) {
            try {
                // The file rolls every hour because of the HH in the date pattern, into
                // logs/sfu/<clientId>/norvanix.log.
                fileAppender = new DailyRollingFileAppender(
                        new PatternLayout("%d{HH:mm:ss,SSS} %-5p %20.20c{1} - %t %m%n"),
                        Config.getFullPath("logs/sfu/" + clientId + "/norvanix.log"),
                        "'.'yyyy-MM-dd-HH");

                fileAppender.setName("sfu/" + clientId);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void shutdown() {
        String clientId = getClientId();
        // Loggers are matched by a substring test on their names against the client id.
        Enumeration all = loggerFactory.getCurrentLoggers();
        while (all.hasMoreElements()) {
            org.apache.log4j.Logger next = (org.apache.log4j.Logger) all.nextElement();
            if (next.getName().contains(clientId)) {
                next.removeAppender(fileAppender);
            }
        }

        if (fileAppender != null) {
            fileAppender.close();
        }
        // The factory is shut down last, after the appender has been detached and closed.
        loggerFactory.shutdown();
    }

    public List<Logger> getLoggers() {
        return null;
    }

    /**
     * Stores the override first so that loggers set up later get it too, then applies it to each
     * current logger whose name contains the client id.
     */
    public void setLevel(Level newLevel) {
        levelOverride = newLevel;
        String clientId = getClientId();
        log.info("Changing logging level to " + newLevel.toString() + " for client " + clientId);
        Enumeration all = loggerFactory.getCurrentLoggers();
        while (all.hasMoreElements()) {
            org.apache.log4j.Logger next = (org.apache.log4j.Logger) all.nextElement();
            if (next.getName().contains(clientId)) {
                next.setLevel(newLevel);
                log.debug("New level " + newLevel.toString() + " for logger " + next.getName());
            }
        }
    }

    public Level getLevel() {
        return levelOverride;
    }
}
