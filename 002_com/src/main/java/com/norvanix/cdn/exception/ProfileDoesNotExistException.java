/*
 * Checked exception offering every Exception constructor form, from no arguments up to message,
 * cause and the suppression and stack-trace flags; callers must catch or declare it.
 */
package com.norvanix.cdn.exception;

public class ProfileDoesNotExistException extends Exception {
    public ProfileDoesNotExistException() {
    }

    public ProfileDoesNotExistException(String message) {
        super(message);
    }

    public ProfileDoesNotExistException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProfileDoesNotExistException(Throwable cause) {
        super(cause);
    }

    public ProfileDoesNotExistException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
