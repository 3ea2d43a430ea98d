package com.norvanix.server.commons.api.license.exception;

/**
 * <p> License service returned an error in response to an activation request. </p>
 */
public class ActivationException extends Exception {

    /**
     * Carries no message and no cause, so log output shows only the class name.
     */
    public ActivationException() {
    }

    public ActivationException(String message) {
        super(message);
    }

    public ActivationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivationException(Throwable cause) {
        super(cause);
    }

    /**
     * Exposes the full Throwable constructor so callers can turn off suppression or stack trace
     * capture.
     */
    public ActivationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
