/*
 * Checked exception offering only bare and message constructors, so any cause must be attached
 * through initCause.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class StreamNotFoundException extends Exception {
    public StreamNotFoundException() {
        super();
    }

    public StreamNotFoundException(String message) {
        super(message);
    }
}
