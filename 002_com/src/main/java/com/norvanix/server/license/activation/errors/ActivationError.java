/*
 * Subtype of ActivationException that adds no state; each constructor passes its message, cause
 * and suppression flags straight to the matching superclass constructor, and the no-argument one
 * relies on the implicit superclass call.
 */
package com.norvanix.server.license.activation.errors;

import com.norvanix.server.commons.api.license.exception.ActivationException;

public class ActivationError extends ActivationException {

    public ActivationError() {
    }

    public ActivationError(String message) {
        super(message);
    }

    public ActivationError(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivationError(Throwable cause) {
        super(cause);
    }

    public ActivationError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
