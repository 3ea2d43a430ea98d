/*
 * An unchecked exception, so callers can throw it without declaring it; each constructor only
 * hands its arguments to RuntimeException.
 */
package com.norvanix.rest.server.exception;

public class NotFoundException extends RuntimeException {

    public NotFoundException() {
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
