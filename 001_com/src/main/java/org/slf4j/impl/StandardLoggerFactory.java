/*
 * Implements the factory over the global log4j repository and slf4j's static LoggerFactory, so its
 * loggers are shared across the process.
 */
package org.slf4j.impl;

import java.util.Enumeration;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardLoggerFactory implements ILoggerFactory {
    @Override
    public Logger getLog4jLogger(String name) {
        return Logger.getLogger(name);
    }

    @Override
    public org.slf4j.Logger getSlf4jLogger(String name) {
        // This logger comes from whatever binding slf4j is using, not from a hierarchy held here.
        return LoggerFactory.getLogger(name);
    }

    @Override
    public Logger exists(String name) {
        return LogManager.exists(name);
    }

    @Override
    public Enumeration<Logger> getCurrentLoggers() {
        // Lists every logger in the global repository, not only those of one client.
        return Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();
    }

    @Override
    public void shutdown() {
        //the global log4j repository is not released here
    }
}
