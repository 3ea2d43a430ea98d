/*
 * Checked exception with an integer code that can be changed after construction through setCode.
 * Every constructor sets the code, so the -1 default is always replaced.
 */
package com.norvanix.server.rtmfp.stats.errors;

public class ErrorCodeException extends Exception {
	private int code = -1;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public ErrorCodeException(int code) {
		super();
		this.code = code;
	}

	public ErrorCodeException(String message, int code) {
		super(message);
		this.code = code;
	}

	public ErrorCodeException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public ErrorCodeException(Throwable cause, int code) {
		super(cause);
		this.code = code;
	}

}
