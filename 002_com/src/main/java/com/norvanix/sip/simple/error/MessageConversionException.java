/*
 * Checked exception that the converters throw when a received message cannot be turned into an
 * instant message. It offers the four standard constructors.
 */
package com.norvanix.sip.simple.error;

@SuppressWarnings("serial")
public class MessageConversionException extends Exception {

	public MessageConversionException() {
	}

	public MessageConversionException(String message) {
		super(message);
	}

	public MessageConversionException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageConversionException(Throwable cause) {
		super(cause);
	}

}
