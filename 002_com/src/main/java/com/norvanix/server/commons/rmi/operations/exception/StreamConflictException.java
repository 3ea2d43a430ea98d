/*
 * Checked exception that can be created bare or with a single message.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class StreamConflictException extends Exception {

    public StreamConflictException() {
        super();
    }

    public StreamConflictException(String string) {
        super(string);
    }
}
