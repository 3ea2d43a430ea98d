package com.norvanix.server.core.exception;

/**
 * An agent could not be created from its filter.
 */
public class AgentCreationException extends Exception {

    public AgentCreationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives.
     */
    public AgentCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
