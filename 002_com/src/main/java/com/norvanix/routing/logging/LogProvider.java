/*
 * Contract for handing out client-scoped loggers and names; both static factories return a
 * ClientLogProvider, and createDefault uses an empty suffix.
 */
package com.norvanix.routing.logging;

import org.slf4j.Logger;

/**
 * Logger provider class
 */
public interface LogProvider {
    Logger getLogger(String name);

    Logger getLogger(Class clazz);

    void shutdown();

    String buildName(String name);

    static LogProvider createDefault(String clientId) {
        return create(clientId, "");
    }

    static LogProvider create(String clientId, String suffix) {
        return new ClientLogProvider(clientId, suffix);
    }
}
