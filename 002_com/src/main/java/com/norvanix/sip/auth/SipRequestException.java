/*
 * SipBaseException subtype with all four constructors, so callers can catch it alone or through
 * SipBaseException.
 */
package com.norvanix.sip.auth;

public class SipRequestException extends SipBaseException {

    public SipRequestException() {
    }

    public SipRequestException(String message) {
        super(message);
    }

    public SipRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public SipRequestException(Throwable cause) {
        super(cause);
    }

}
