/*
 * Unchecked exception with an optional message, separate from the JDK's
 * `IllegalArgumentException`.
 */
package com.norvanix.rest.server.exception;

public class IllegalArgumentsException extends RuntimeException {
    public IllegalArgumentsException() {
    }

    public IllegalArgumentsException(String s) {
        super(s);
    }
}
