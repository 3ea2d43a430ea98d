/*
 * Checked exception created with nothing or with a message string; callers must catch or declare
 * it.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class TransponderConflictException extends Exception {

    public TransponderConflictException() {
        super();
    }

    public TransponderConflictException(String string) {
        super(string);
    }
}
