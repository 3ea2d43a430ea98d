/*
 * Checked exception for session errors, offering the four usual Exception constructors with an
 * optional message and cause.
 */
package com.norvanix.server.rtmfp.exception;

public class SessionException extends Exception {
    public SessionException() {
        super();
    }

    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }

    public SessionException(Throwable cause) {
        super(cause);
    }
}
