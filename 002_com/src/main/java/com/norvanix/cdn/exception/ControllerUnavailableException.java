/*
 * Checked exception whose constructors only forward an optional message and cause to Exception;
 * callers must catch or declare it.
 */
package com.norvanix.cdn.exception;

public class ControllerUnavailableException extends Exception {
    public ControllerUnavailableException() {
        super();
    }

    public ControllerUnavailableException(String message) {
        super(message);
    }

    public ControllerUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
