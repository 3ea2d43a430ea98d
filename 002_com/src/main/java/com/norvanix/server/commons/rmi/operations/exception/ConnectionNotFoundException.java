/*
 * Checked exception built bare, with a message, or wrapping a cause alone, in which case Throwable
 * derives the message from that cause.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class ConnectionNotFoundException extends Exception {
    public ConnectionNotFoundException() {
        super();
    }

    public ConnectionNotFoundException(String message) {
        super(message);
    }

    public ConnectionNotFoundException(Throwable cause) { super(cause); }
}
