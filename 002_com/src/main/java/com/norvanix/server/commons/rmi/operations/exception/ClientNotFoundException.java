package com.norvanix.server.commons.rmi.operations.exception;

/**
 * Thrown when client is not found
 */
public class ClientNotFoundException extends RuntimeException {

    /**
     * Unchecked; this constructor leaves the message null.
     */
    public ClientNotFoundException() {
    }

    public ClientNotFoundException(String message) {
        super(message);
    }
}
