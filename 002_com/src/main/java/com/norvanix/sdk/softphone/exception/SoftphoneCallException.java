/*
 * Subtype of SoftphoneException adding only forwarding constructors, so handlers can catch it
 * apart from its parent or together with it.
 */
package com.norvanix.sdk.softphone.exception;

public class SoftphoneCallException extends SoftphoneException {

    public SoftphoneCallException() {
    }

    public SoftphoneCallException(String message) {
        super(message);
    }

    public SoftphoneCallException(String message, Throwable cause) {
        super(message, cause);
    }

    public SoftphoneCallException(Throwable cause) {
        super(cause);
    }

}
