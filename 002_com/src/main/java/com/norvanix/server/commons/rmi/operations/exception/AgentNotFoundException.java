/*
 * Checked exception built with no details, a message, or a message with a cause, so callers must
 * declare or catch it.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class AgentNotFoundException extends Exception {
    public AgentNotFoundException() {
        super();
    }

    public AgentNotFoundException(String message) {
        super(message);
    }

    public AgentNotFoundException(String message, Throwable cause) { super(message, cause); }
}
