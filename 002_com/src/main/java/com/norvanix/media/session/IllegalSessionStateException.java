package com.norvanix.media.session;

/**
 * Thrown when a session is asked for a step that its current state does not allow.
 */
public class IllegalSessionStateException extends IllegalStateException {

    /**
     * This exception is unchecked because it extends IllegalStateException, so callers need not
     * declare it.
     */
    public IllegalSessionStateException(String message) {
        super(message);
    }
}
