package com.norvanix.server.commons.api.license.exception;

/**
 * <p> An exception object indicating that there was a license server-related error during a periodic check or a demand
 * check. </p>
 */
public class LicenseCheckException extends Exception {

    /**
     * Checked exception, so every periodic or on-demand license check caller must handle it or
     * declare it.
     */
    public LicenseCheckException() {
    }

    public LicenseCheckException(String message) {
        super(message);
    }

    public LicenseCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseCheckException(Throwable cause) {
        super(cause);
    }

    /**
     * Exposes the full Throwable constructor so callers can turn off suppression or stack trace
     * capture.
     */
    public LicenseCheckException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
