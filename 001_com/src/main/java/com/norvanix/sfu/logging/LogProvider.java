/*
 * Gives slf4j loggers scoped to one client id; both factory methods build a ClientLogProvider, and
 * createDefault passes an empty name suffix.
 */
package com.norvanix.sfu.logging;

import org.slf4j.Logger;

public interface LogProvider {
    Logger getLogger(String name);

    Logger getLogger(Class clazz);

    void shutdown();

    String decorateName(String s);

    static LogProvider createDefault(String clientId) {
        return create(clientId, "");
    }

    static LogProvider create(String clientId, String loggerSuffix) {
        return new ClientLogProvider(clientId, loggerSuffix);
    }
}
