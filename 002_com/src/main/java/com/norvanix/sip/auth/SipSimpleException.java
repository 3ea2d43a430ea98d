/*
 * SipBaseException subtype offering only the no-argument and message constructors.
 */
package com.norvanix.sip.auth;

public class SipSimpleException extends SipBaseException {

    public SipSimpleException() {
    }

    public SipSimpleException(String message) {
        super(message);
    }

}
