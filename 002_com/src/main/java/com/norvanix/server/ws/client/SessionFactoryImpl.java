/*
 * Creates ClientSessions that share one registry and, when read timeouts are enabled, one timer.
 * Every other setting is read from the options on each create call.
 */
package com.norvanix.server.ws.client;

import java.net.URI;

import org.jboss.netty.util.HashedWheelTimer;

class SessionFactoryImpl implements WsClient {
	private final WsClientOptions config;
	private final SessionRegistry registry;
	private final HashedWheelTimer timer;
	
	SessionFactoryImpl(WsClientOptions options) {
		this.config = options;
		this.registry = new SessionRegistry(options.getRegistryCapacity(), options.getRegistryConcurrencyLevel());
		if (options.isReadTimeoutEnabled()) {
			timer = new HashedWheelTimer();
		} else {
			timer = null;
		}
	}
	@Override
	public Session create(URI uri) {
		// trackActivity is inverted into the session's ignoreActivity flag.
		return new ClientSession(uri, registry, config.getConverter(), config.getSslContext(),
				config.getChannelFactory(), !config.isTrackActivity(), config.getConnectTimeout(), config.isTcpNoDelay(), timer, config.getReadTimeout());
	}
}
