/*
 * Checked exception that carries only a message and no other state.
 */
package com.norvanix.server.client;

public class SubscribeStreamsLimitException extends Exception {
	public SubscribeStreamsLimitException(String msg) {
		super(msg);
	}
}
