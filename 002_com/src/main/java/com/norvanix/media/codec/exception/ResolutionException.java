/*
 * Checked exception for resolution failures; each of its four constructors passes only a message
 * and/or cause to Exception.
 */
package com.norvanix.media.codec.exception;

public class ResolutionException extends Exception {
    public ResolutionException() {
    }

    public ResolutionException(String message) {
        super(message);
    }

    public ResolutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResolutionException(Throwable cause) {
        super(cause);
    }
}
