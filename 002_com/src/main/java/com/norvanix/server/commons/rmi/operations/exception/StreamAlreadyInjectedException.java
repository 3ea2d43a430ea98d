/*
 * Checked exception with a no-argument constructor and one taking a message, but none taking a
 * cause.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class StreamAlreadyInjectedException extends Exception {
    public StreamAlreadyInjectedException() {
        super();
    }

    public StreamAlreadyInjectedException(String message) {
        super(message);
    }
}
