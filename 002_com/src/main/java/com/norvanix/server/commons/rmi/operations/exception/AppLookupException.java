/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class AppLookupException extends RuntimeException {
    public AppLookupException(String message) {
        super(message);
    }
}
