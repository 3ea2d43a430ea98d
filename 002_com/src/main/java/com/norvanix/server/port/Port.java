/*
 * Lets PortPool probe a numbered port and track its audit counters.
 */
package com.norvanix.server.port;

/**
 * The port
 */
public interface Port {
    int getPort();
    boolean isBound();
    boolean isStuck();
    boolean hasStableChecks(int maxAttempts);
    void resetChecks();
}
