/*
 * Unchecked exception that can be created with or without a detail message.
 */
package com.norvanix.media.utils;

public class BitstreamException extends RuntimeException {
	
	public BitstreamException() {
		
	}
	
	public BitstreamException(String message) {
		
		super(message);
	}
}
