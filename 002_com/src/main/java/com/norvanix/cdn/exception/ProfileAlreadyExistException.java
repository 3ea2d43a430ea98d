/*
 * Checked exception with the standard set of Exception constructors (none, message, cause, both,
 * and both with the suppression and writable-stack-trace flags); callers must catch or declare it.
 */
package com.norvanix.cdn.exception;

public class ProfileAlreadyExistException extends Exception {
    public ProfileAlreadyExistException() {
    }

    public ProfileAlreadyExistException(String message) {
        super(message);
    }

    public ProfileAlreadyExistException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProfileAlreadyExistException(Throwable cause) {
        super(cause);
    }

    public ProfileAlreadyExistException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
