/*
 * A second ActivationException subtype, built exactly like ActivationError: the five constructors
 * forward message, cause and suppression flags unchanged to the superclass and add no fields or
 * behaviour of their own.
 */
package com.norvanix.server.license.activation.errors;

import com.norvanix.server.commons.api.license.exception.ActivationException;

public class ActivationFault extends ActivationException {

    public ActivationFault() {
    }

    public ActivationFault(String message) {
        super(message);
    }

    public ActivationFault(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivationFault(Throwable cause) {
        super(cause);
    }

    public ActivationFault(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
