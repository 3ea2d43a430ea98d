/*
 * Checked exception whose five constructors each pass their arguments unchanged to the matching
 * Exception constructor, so every throw of it must be declared or caught.
 */
package com.norvanix.sip.simple.errors;

public class SimpleException extends Exception {
    public SimpleException() {
        super();
    }

    public SimpleException(String message) {
        super(message);
    }

    public SimpleException(String message, Throwable cause) {
        super(message, cause);
    }

    public SimpleException(Throwable cause) {
        super(cause);
    }

    public SimpleException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
