/*
 * Unchecked exception that `RestCallController.call` throws when the node reports a URL conflict.
 */
package com.norvanix.rest.server.exception;

@SuppressWarnings("unused")
public class ConflictException extends RuntimeException {
    public ConflictException(String message) {
        super(message);
    }

    private ConflictException() {
    }
}
