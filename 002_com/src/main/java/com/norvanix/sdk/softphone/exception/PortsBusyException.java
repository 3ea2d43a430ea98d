/*
 * Deprecated subtype of SoftphoneException, so a handler catching SoftphoneException also catches
 * it; constructors only forward message and cause.
 */
package com.norvanix.sdk.softphone.exception;

@Deprecated
public class PortsBusyException extends SoftphoneException {

    public PortsBusyException() {
    }

    public PortsBusyException(String message) {
        super(message);
    }

    public PortsBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public PortsBusyException(Throwable cause) {
        super(cause);
    }

}
