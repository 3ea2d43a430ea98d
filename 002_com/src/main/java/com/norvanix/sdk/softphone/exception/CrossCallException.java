/*
 * Deprecated subtype of SipBaseException whose constructors forward message and cause upward; the
 * no-argument form relies on the parent's implicit no-argument constructor.
 */
package com.norvanix.sdk.softphone.exception;

import com.norvanix.sip.auth.SipBaseException;

@Deprecated
public class CrossCallException extends SipBaseException {

    public CrossCallException() {
    }

    public CrossCallException(String message) {
        super(message);
    }

    public CrossCallException(String message, Throwable cause) {
        super(message, cause);
    }

    public CrossCallException(Throwable cause) {
        super(cause);
    }

}
