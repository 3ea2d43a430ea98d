/*
 * ErrorCodeException subtype with the same four pass-through constructors, so callers can catch it
 * separately from FlowException.
 */
package com.norvanix.server.rtmfp.stats.errors;

public class ProtocolException extends ErrorCodeException {
	public ProtocolException(int code) {
		super(code);
	}

	public ProtocolException(String message, int code) {
		super(message, code);
	}

	public ProtocolException(String message, Throwable cause, int code) {
		super(message, cause, code);
	}

	public ProtocolException(Throwable cause, int code) {
		super(cause, code);
	}

}
