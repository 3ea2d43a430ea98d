/*
 * Checked exception that carries a detail string separate from its message; the one-argument
 * constructor leaves the message null.
 */
package com.norvanix.media.listeners;

public class SessionFailureException extends Exception {
	
	private String detail;
	
	public SessionFailureException(String detail) {
		this.detail = detail;
	}
	
	public SessionFailureException(String message, String detail) {
		super(message);
		this.detail = detail;
	}
	
	public String getDetail() {
		return detail;
	}

}
