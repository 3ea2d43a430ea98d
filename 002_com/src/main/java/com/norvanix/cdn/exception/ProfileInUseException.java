/*
 * Checked exception that passes its optional message, cause and suppression and stack-trace flags
 * straight to Exception; callers must catch or declare it.
 */
package com.norvanix.cdn.exception;

public class ProfileInUseException extends Exception {
    public ProfileInUseException() {
    }

    public ProfileInUseException(String message) {
        super(message);
    }

    public ProfileInUseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProfileInUseException(Throwable cause) {
        super(cause);
    }

    public ProfileInUseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
