package com.norvanix.licenser.exception;

/**
 * Licence data can not be turned into a licence key.
 */
public class LicenseToKeyException extends Exception {

    /**
     * Keeps the underlying failure as the cause.
     */
    public LicenseToKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
