/*
 * Checked exception with the four standard constructors; it extends Exception directly, so
 * catching SipBaseException does not catch it.
 */
package com.norvanix.sip.auth;

public class SipCheckedException extends Exception {

    public SipCheckedException() {
    }

    public SipCheckedException(String message) {
        super(message);
    }

    public SipCheckedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SipCheckedException(Throwable cause) {
        super(cause);
    }

}
