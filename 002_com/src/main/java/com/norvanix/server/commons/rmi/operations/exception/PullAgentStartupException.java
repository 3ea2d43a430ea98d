/*
 * Checked exception offering bare, message and message-with-cause constructors, so a lower-level
 * failure can be kept as its cause.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class PullAgentStartupException extends Exception {
    public PullAgentStartupException() {
        super();
    }

    public PullAgentStartupException(String message) {
        super(message);
    }

    public PullAgentStartupException(String message, Throwable cause) {
        super(message, cause);
    }
}
