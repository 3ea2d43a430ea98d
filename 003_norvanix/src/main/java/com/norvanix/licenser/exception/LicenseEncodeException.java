package com.norvanix.licenser.exception;

/**
 * A licence code can not be encoded with the table of this server id, or its check symbols do not match.
 */
public class LicenseEncodeException extends Exception {

    /**
     * Carries a message only, with no cause.
     */
    public LicenseEncodeException(String message) {
        super(message);
    }
}
