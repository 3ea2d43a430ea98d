/*
 * Checked exception with an optional message and no extra fields.
 */
package com.norvanix.media.session;

public class SessionStateException extends Exception {

	public SessionStateException() {
		super();
	}

	public SessionStateException(String message) {
		super(message);
	}
}
