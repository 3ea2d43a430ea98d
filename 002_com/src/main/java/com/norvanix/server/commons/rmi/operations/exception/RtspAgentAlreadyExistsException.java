/*
 * Checked exception built with nothing, a message, or a message plus the cause that triggered it;
 * callers must declare or catch it.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class RtspAgentAlreadyExistsException extends Exception {
    public RtspAgentAlreadyExistsException() {
        super();
    }

    public RtspAgentAlreadyExistsException(String message) {
        super(message);
    }

    public RtspAgentAlreadyExistsException(String message, Throwable cause) { super(message, cause); }
}
