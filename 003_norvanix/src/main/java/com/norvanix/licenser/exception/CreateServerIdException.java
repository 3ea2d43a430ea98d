package com.norvanix.licenser.exception;

/**
 * The server id can not be derived from this machine.
 */
public class CreateServerIdException extends Exception {

    /**
     * Keeps the underlying failure as the cause.
     */
    public CreateServerIdException(String message, Throwable cause) {
        super(message, cause);
    }
}
