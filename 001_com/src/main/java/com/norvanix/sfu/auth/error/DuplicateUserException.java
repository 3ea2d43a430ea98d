package com.norvanix.sfu.auth.error;

/**
 * Checked exception raised by YamlUserRepository.addUser, with an empty message, when a user with
 * the same id is already stored. Constructors forward to the matching Exception ones.
 */
public class DuplicateUserException extends Exception {
    public DuplicateUserException() {
    }

    public DuplicateUserException(String message) {
        super(message);
    }

    public DuplicateUserException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuplicateUserException(Throwable cause) {
        super(cause);
    }

    public DuplicateUserException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
