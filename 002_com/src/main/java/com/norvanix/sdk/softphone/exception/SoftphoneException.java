/*
 * Checked base exception extended by PortsBusyException and SoftphoneCallException; each
 * constructor hands its message and cause to Exception unchanged.
 */
package com.norvanix.sdk.softphone.exception;

public class SoftphoneException extends Exception {

    public SoftphoneException() {
    }

    public SoftphoneException(String message) {
        super(message);
    }

    public SoftphoneException(String message, Throwable cause) {
        super(message, cause);
    }

    public SoftphoneException(Throwable cause) {
        super(cause);
    }
}
