package com.norvanix.licenser.exception;

/**
 * No hardware address can be read from the network interfaces.
 */
public class GetMacException extends Exception {

    /**
     * For failures with no underlying exception.
     */
    public GetMacException(String message) {
        super(message);
    }

    public GetMacException(String message, Throwable cause) {
        super(message, cause);
    }
}
