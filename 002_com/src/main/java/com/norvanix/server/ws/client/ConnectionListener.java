package com.norvanix.server.ws.client;

/**
 * Receives the state changes and the messages of a WebSocket client session.
 *
 * @param <T> message type the session's converter produces
 */
public interface ConnectionListener<T extends Message> {

	/**
	 * Called with the session each time its WsState changes.
	 */
	void onStateChange(Session session, WsState state);

	void onMessage(T message);
}
