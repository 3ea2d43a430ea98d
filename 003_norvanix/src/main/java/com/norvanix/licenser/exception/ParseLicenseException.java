package com.norvanix.licenser.exception;

/**
 * Licence data has a wrong type or date.
 */
public class ParseLicenseException extends Exception {

    /**
     * Carries a message only, with no cause.
     */
    public ParseLicenseException(String message) {
        super(message);
    }
}
