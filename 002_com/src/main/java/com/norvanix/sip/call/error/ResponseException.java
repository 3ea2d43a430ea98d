/*
 * Checked exception signalling that a request failed with a response; it carries only an optional
 * message and cause.
 */
package com.norvanix.sip.call.error;

/**
 * Exception to signal that request failed with response
 */
public class ResponseException extends Exception {
    public ResponseException() {
    }

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
