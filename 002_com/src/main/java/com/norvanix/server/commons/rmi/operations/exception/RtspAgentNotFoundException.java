/*
 * Checked exception with bare, message and message-and-cause constructors, letting a caught
 * lower-level exception travel along as its cause.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class RtspAgentNotFoundException extends Exception {
    public RtspAgentNotFoundException() {
        super();
    }

    public RtspAgentNotFoundException(String message) {
        super(message);
    }

    public RtspAgentNotFoundException(String message, Throwable cause) { super(message, cause); }
}
