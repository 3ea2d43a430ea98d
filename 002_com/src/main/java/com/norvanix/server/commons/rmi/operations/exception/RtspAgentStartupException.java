/*
 * Checked exception that can be raised bare, with a message, or with a message chained to an
 * underlying cause.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class RtspAgentStartupException extends Exception {
    public RtspAgentStartupException() {
        super();
    }

    public RtspAgentStartupException(String message) {
        super(message);
    }

    public RtspAgentStartupException(String message, Throwable cause) { super(message, cause); }
}
