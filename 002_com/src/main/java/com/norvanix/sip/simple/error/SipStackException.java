/*
 * Checked exception whose four constructors forward an optional message and cause unchanged to
 * Exception.
 */
package com.norvanix.sip.simple.error;

public class SipStackException extends Exception {
	
	public SipStackException() {
	}

	public SipStackException(String message) {
		super(message);
	}

	public SipStackException(String message, Throwable cause) {
		super(message, cause);
	}

	public SipStackException(Throwable cause) {
		super(cause);
	}
}
