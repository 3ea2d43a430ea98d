/*
 * Checked exception directly under Exception, outside the SoftphoneException hierarchy, whose
 * constructors pass message and cause through to Exception unchanged.
 */
package com.norvanix.sdk.softphone.exception;

public class SoftphoneFactoryException extends Exception {

    public SoftphoneFactoryException() {
        super();
    }

    public SoftphoneFactoryException(String msg) {
        super(msg);
    }

    public SoftphoneFactoryException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public SoftphoneFactoryException(Throwable cause) {
        super(cause);
    }

}
