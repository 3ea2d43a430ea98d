package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * The binding slf4j-api looks up by name: every slf4j logger of the server writes through
 * Log4jLoggerFactory to log4j (configured from conf/log4j.properties).
 */
public final class StaticLoggerBinder implements LoggerFactoryBinder {

    /**
     * Created once when the class loads, so getSingleton always returns the same instance and
     * needs no locking.
     */
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    /**
     * The slf4j API version this binding is compiled against.
     */
    public static String REQUESTED_API_VERSION = "1.6.99";

    private final ILoggerFactory loggerFactory = new Log4jLoggerFactory();

    private StaticLoggerBinder() {
    }

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        // Gives the name only, and it is the same class that backs loggerFactory.
        return Log4jLoggerFactory.class.getName();
    }
}
