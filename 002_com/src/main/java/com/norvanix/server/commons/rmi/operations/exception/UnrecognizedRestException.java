/*
 * Unchecked exception that requires a message, so callers need not declare it.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class UnrecognizedRestException extends RuntimeException {
    public UnrecognizedRestException(String message) {
        super(message);
    }

}
