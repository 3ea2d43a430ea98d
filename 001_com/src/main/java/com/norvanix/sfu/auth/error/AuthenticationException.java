/*
 * Checked exception raised when a user cannot be validated, such as an unknown id or a wrong
 * password in StoreAuthBackend. Its constructors only forward to the matching Exception
 * constructors.
 */
package com.norvanix.sfu.auth.error;

public class AuthenticationException extends Exception {
    public AuthenticationException() {
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
