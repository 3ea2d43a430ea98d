/*
 * Checked exception that can only be created with a message.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class RecordException extends Exception {
    public RecordException(String message) {
        super(message);
    }
}
