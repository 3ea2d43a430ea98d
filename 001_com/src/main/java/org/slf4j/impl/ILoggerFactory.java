package org.slf4j.impl;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Lets the client log provider use either a private or the global log4j repository through one
 * interface.
 */
public interface ILoggerFactory {

    /**
     * Log4j logger
     */
    Logger getLog4jLogger(String name);

    /**
     * Returns an slf4j view of the logger with the same name.
     */
    org.slf4j.Logger getSlf4jLogger(String name);

    /**
     * existing log4j logger, or null
     */
    Logger exists(String name);

    /**
     * return loggers
     */
    Enumeration<Logger> getCurrentLoggers();

    /**
     * release logging
     */
    void shutdown();

}
