package com.norvanix.licenser.exception;

/**
 * A licence code can not be decoded with the table of this server id.
 */
public class LicenseDecodeException extends Exception {

    /**
     * Keeps the decoding failure as the cause.
     */
    public LicenseDecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
