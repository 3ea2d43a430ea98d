/*
 * Checked exception built bare or with a message; callers must declare or catch it.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class StreamTerminatingException extends Exception {
    public StreamTerminatingException() {
        super();
    }

    public StreamTerminatingException(String message) {
        super(message);
    }
}
