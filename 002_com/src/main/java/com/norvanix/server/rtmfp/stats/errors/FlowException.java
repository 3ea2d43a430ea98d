/*
 * Subtype of ErrorCodeException whose constructors pass message, cause and code straight through,
 * so it can be caught apart from other coded errors.
 */
package com.norvanix.server.rtmfp.stats.errors;

public class FlowException extends ErrorCodeException {
	public FlowException(int code) {
		super(code);
	}

	public FlowException(String message, int code) {
		super(message, code);
	}

	public FlowException(String message, Throwable cause, int code) {
		super(message, cause, code);
	}

	public FlowException(Throwable cause, int code) {
		super(cause, code);
	}

}
