package com.norvanix.licenser.exception;

/**
 * A licence key can not be turned back into licence data for this server.
 */
public class KeyToLicenseException extends Exception {

    /**
     * The message becomes the cause's toString, or null without a cause.
     */
    public KeyToLicenseException(Throwable cause) {
        super(cause);
    }
}
