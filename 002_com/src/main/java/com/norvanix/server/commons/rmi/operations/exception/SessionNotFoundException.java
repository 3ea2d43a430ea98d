package com.norvanix.server.commons.rmi.operations.exception;

/**
  * Thrown when session is not found
  */
 public class SessionNotFoundException extends Exception {

    /**
     * This constructor leaves the message null.
     */
    public SessionNotFoundException() {
    }

    public SessionNotFoundException(String message) {
        super(message);
    }
}
