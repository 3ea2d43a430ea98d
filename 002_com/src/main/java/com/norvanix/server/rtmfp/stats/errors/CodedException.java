/*
 * Checked exception that carries an integer code next to the usual message and cause. Every
 * constructor sets the code, and there is no setter.
 */
package com.norvanix.server.rtmfp.stats.errors;

public class CodedException extends Exception {
	protected int code;

	public int getCode() {
		return code;
	}

	public CodedException(int code) {
		super();
		this.code = code;
	}

	public CodedException(String message, int code) {
		super(message);
		this.code = code;
	}

	public CodedException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public CodedException(Throwable cause, int code) {
		super(cause);
		this.code = code;
	}
}
