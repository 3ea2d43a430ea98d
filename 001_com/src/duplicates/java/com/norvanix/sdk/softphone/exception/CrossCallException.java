/*
 * Deprecated SipClientException subtype with no state of its own. Its four constructors pass the
 * message and cause straight to the parent.
 */
package com.norvanix.sdk.softphone.exception;

import com.norvanix.sip.exception.SipClientException;

/**
 * Implements simple handling for cross call handling
 */
@Deprecated
public class CrossCallException extends SipClientException {

    public CrossCallException () {
        super ();
    }

    public CrossCallException (String message) {
        super (message);
    }

    public CrossCallException (String message, Throwable throwable) {
        super (message, throwable);
    }

    public CrossCallException (Throwable throwable) {
        super (throwable);
    }
}
