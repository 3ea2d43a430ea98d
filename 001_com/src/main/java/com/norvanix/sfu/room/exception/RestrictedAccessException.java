/*
 * A checked exception, since it extends Exception rather than RuntimeException, with no state of
 * its own; each of its five constructors passes its arguments straight to the matching Exception
 * constructor.
 */
package com.norvanix.sfu.room.exception;

public class RestrictedAccessException extends Exception {

    public RestrictedAccessException() {
        super();
    }

    public RestrictedAccessException(String message) {
        super(message);
    }

    public RestrictedAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestrictedAccessException(Throwable cause) {
        super(cause);
    }

    public RestrictedAccessException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
