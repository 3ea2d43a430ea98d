/*
 * Checked exception built bare or with a single message string.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class UrlConflictException extends Exception {

    public UrlConflictException() {
        super();
    }

    public UrlConflictException(String string) {
        super(string);
    }
}
