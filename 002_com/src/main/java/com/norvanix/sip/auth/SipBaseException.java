/*
 * Root checked exception of the SIP auth package with the four standard constructors;
 * SipRequestException and SipSimpleException extend it.
 */
package com.norvanix.sip.auth;

public class SipBaseException extends Exception {

    public SipBaseException() {
    }

    public SipBaseException(String message) {
        super(message);
    }

    public SipBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public SipBaseException(Throwable cause) {
        super(cause);
    }

}
