package com.norvanix.server.ws.client;

import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * Converts between text frames and the messages of a WebSocket client session.
 *
 * @param <T> message type
 */
public interface MessageConverter<T extends Message> {

	T convertTo(TextWebSocketFrame frame);

	TextWebSocketFrame convertFrom(T message);

	/**
	 * @return the answer to a ping message
	 */
	T createPong(T ping);
}
