package com.norvanix.server.commons.api.license.exception;

/**
 * <p> License service returned an error in response to a license deactivation request. </p>
 */
public class DeactivationException extends Exception {

    /**
     * Carries no message and no cause, so log output shows only the class name.
     */
    public DeactivationException() {
    }

    public DeactivationException(String message) {
        super(message);
    }

    public DeactivationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeactivationException(Throwable cause) {
        super(cause);
    }

    /**
     * Exposes the full Throwable constructor so callers can turn off suppression or stack trace
     * capture.
     */
    public DeactivationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
