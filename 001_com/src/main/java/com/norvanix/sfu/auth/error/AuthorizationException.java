package com.norvanix.sfu.auth.error;

/**
 * Checked exception raised by StoreAuthBackend.authorize when the requested operation is missing
 * from the user's permission list. Each constructor simply forwards to the matching Exception
 * constructor.
 */
public class AuthorizationException extends Exception {
    public AuthorizationException() {
    }

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }

    public AuthorizationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
