/*
 * Unchecked exception that the REST controllers throw for failures that they do not map to a
 * not-found or conflict error.
 */
package com.norvanix.rest.server.exception;

@SuppressWarnings("unused")
public class InternalErrorException extends RuntimeException {
    public InternalErrorException(String message) {
        super(message);
    }

    public InternalErrorException(Throwable cause) {
        super(cause);
    }

    public InternalErrorException() {
    }
}
