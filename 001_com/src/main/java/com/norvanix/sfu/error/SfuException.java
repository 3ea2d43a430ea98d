/*
 * Checked exception for the SFU; each constructor hands its arguments unchanged to the matching
 * Exception constructor, so message, cause and stack-trace options behave exactly as in Exception.
 */
package com.norvanix.sfu.error;

public class SfuException extends Exception {

    public SfuException() {
    }

    public SfuException(String message) {
        super(message);
    }

    public SfuException(String message, Throwable cause) {
        super(message, cause);
    }

    public SfuException(Throwable cause) {
        super(cause);
    }

    public SfuException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
