/*
 * Maps each name to one slf4j adapter over the same-named logger in the global log4j repository,
 * building it on first request and reusing it afterwards.
 */
package org.slf4j.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.LogManager;
import org.slf4j.Logger;

/**
 * Log4j logger factory caching slf4j adapters by logger name
 */
public class Log4jLoggerFactory implements org.slf4j.ILoggerFactory {

    ConcurrentMap<String, Logger> loggerMap = new ConcurrentHashMap<String, Logger>();

    public Logger getLogger(String name) {
        Logger slf4jLogger = loggerMap.get(name);
        if (slf4jLogger != null)
            return slf4jLogger;

        org.apache.log4j.Logger log4jLogger;
        // Any casing of "root", such as "Root", maps to the log4j root logger.
        if (name.equalsIgnoreCase("ROOT"))
            log4jLogger = LogManager.getRootLogger();
        else
            log4jLogger = LogManager.getLogger(name);

        Log4jLoggerAdapter newInstance = new Log4jLoggerAdapter(log4jLogger);
        // Two threads may both build an adapter; putIfAbsent keeps whichever was stored first, and
        // the other thread returns that one, so callers share one instance.
        slf4jLogger = loggerMap.putIfAbsent(name, newInstance);

        return slf4jLogger == null ? newInstance : slf4jLogger;
    }

}
