/*
 * Unchecked exception with an optional message and cause; callers need not declare or catch it.
 */
package com.norvanix.rest.server.exception;

public class AccessRestrictedException extends RuntimeException {

    public AccessRestrictedException() {
    }

    public AccessRestrictedException(String message) {
        super(message);
    }

    public AccessRestrictedException(String message, Throwable cause) {
        super(message, cause);
    }
}
