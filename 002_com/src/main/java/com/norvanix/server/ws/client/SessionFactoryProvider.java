package com.norvanix.server.ws.client;

/**
 * Creates instance of {@link WsClient}
 */
public class SessionFactoryProvider {
	/**.
	 * Creates a new session facory
	 * @param options client options
	 * @return new session factory
	 */
	public static WsClient create(WsClientOptions options) {
		// Each call creates a new factory with its own registry and timer.
		return new SessionFactoryImpl(options);
	}
}
