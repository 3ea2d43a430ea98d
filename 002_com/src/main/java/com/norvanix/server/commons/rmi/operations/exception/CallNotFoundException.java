/*
 * Checked exception built bare or with a message; no constructor takes a cause.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class CallNotFoundException extends Exception {
    public CallNotFoundException() {
        super();
    }

    public CallNotFoundException(String message) {
        super(message);
    }
}
