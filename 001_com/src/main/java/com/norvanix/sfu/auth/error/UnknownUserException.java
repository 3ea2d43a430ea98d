package com.norvanix.sfu.auth.error;

/**
 * Checked exception raised by YamlUserRepository.grantPermission, with an empty message, when the
 * user id is not in the user map. Constructors only forward to Exception.
 */
public class UnknownUserException extends Exception {
    public UnknownUserException() {
    }

    public UnknownUserException(String message) {
        super(message);
    }

    public UnknownUserException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownUserException(Throwable cause) {
        super(cause);
    }

    public UnknownUserException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
