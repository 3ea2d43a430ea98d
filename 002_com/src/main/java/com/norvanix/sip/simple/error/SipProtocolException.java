/*
 * Checked exception with the four standard constructors, each passing its message and cause
 * straight to Exception.
 */
package com.norvanix.sip.simple.error;

public class SipProtocolException extends Exception {

	public SipProtocolException() {
	}

	public SipProtocolException(String message) {
		super(message);
	}

	public SipProtocolException(String message, Throwable cause) {
		super(message, cause);
	}

	public SipProtocolException(Throwable cause) {
		super(cause);
	}

}
