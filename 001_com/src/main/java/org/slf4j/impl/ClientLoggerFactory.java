/*
 * Serves log4j and slf4j loggers from the one Hierarchy passed in, so a client's loggers live
 * apart from the global repository.
 */
package org.slf4j.impl;

import java.util.Enumeration;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Logger;

public class ClientLoggerFactory implements ILoggerFactory {

    private Hierarchy hierarchy;

    public ClientLoggerFactory(Hierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    @Override
    public void shutdown() {
        hierarchy.shutdown();
        // Shutdown closes the hierarchy's appenders first; clear then drops its loggers, so later
        // lookups create fresh ones.
        hierarchy.clear();
    }

    @Override
    public Enumeration getCurrentLoggers() {
        return hierarchy.getCurrentLoggers();
    }

    @Override
    public Logger getLog4jLogger(String name) {
        return hierarchy.getLogger(name);
    }

    @Override
    public org.slf4j.Logger getSlf4jLogger(String name) {
        Logger logger = hierarchy.getLogger(name);
        // A new adapter is built on each call, while the log4j logger underneath is the same for a
        // given name.
        return new Log4jLoggerAdapter(logger);
    }

    @Override
    public Logger exists(String name) {
        return hierarchy.exists(name);
    }
}
