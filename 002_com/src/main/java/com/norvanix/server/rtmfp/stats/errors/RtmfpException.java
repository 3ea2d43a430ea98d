/*
 * Checked exception with no code, offering only the standard message and cause constructors of
 * Exception.
 */
package com.norvanix.server.rtmfp.stats.errors;

public class RtmfpException extends Exception {

	public RtmfpException() {
	}

	public RtmfpException(String message) {
		super(message);
	}

	public RtmfpException(String message, Throwable cause) {
		super(message, cause);
	}

	public RtmfpException(Throwable cause) {
		super(cause);
	}

}
