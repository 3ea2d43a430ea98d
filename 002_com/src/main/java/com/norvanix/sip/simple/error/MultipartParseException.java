/*
 * Checked exception that parseMultipartMixedParts throws when a multipart Content-Type carries no
 * usable boundary parameter.
 */
package com.norvanix.sip.simple.error;

@SuppressWarnings("serial")
public class MultipartParseException extends Exception {

    public MultipartParseException() {
	}

	public MultipartParseException(String message) {
		super(message);
	}

	public MultipartParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public MultipartParseException(Throwable cause) {
		super(cause);
	}

}
