package com.norvanix.licenser.exception;

/**
 * The substitution table of a server id can not be reversed (two entries map to one symbol).
 */
public class ReverseMapException extends Exception {

    /**
     * Carries a message only, with no cause.
     */
    public ReverseMapException(String message) {
        super(message);
    }
}
