/*
 * Checked exception carrying an optional message and cause, passed straight to Exception; callers
 * must catch or declare it.
 */
package com.norvanix.cdn.exception;

public class TranscoderUnavailableException extends Exception {
    public TranscoderUnavailableException() {
    }

    public TranscoderUnavailableException(String message) {
        super(message);
    }

    public TranscoderUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
