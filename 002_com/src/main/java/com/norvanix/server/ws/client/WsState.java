package com.norvanix.server.ws.client;

/**
 * States of a WebSocket client session.
 */
public enum WsState {
	/**
	 * ordinal() follows the declaration order, so reordering changes the ordinals.
	 */
	NEW,
	PENDING,
	CONNECTED,
	DISCONNECTED,
	FAILED
}
