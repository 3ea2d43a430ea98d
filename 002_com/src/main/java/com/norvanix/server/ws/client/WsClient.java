package com.norvanix.server.ws.client;

import java.net.URI;

/**
 * Creates WebSocket client sessions; a session connects when its connect method is called.
 */
public interface WsClient {

	Session create(URI uri);

	/**
	 * connect, open and createSession only delegate to create, so implementations supply create
	 * alone.
	 */
	default Session connect(URI uri) {
		return create(uri);
	}

	default Session open(URI uri) {
		return create(uri);
	}

	default Session createSession(URI uri) {
		return create(uri);
	}
}
