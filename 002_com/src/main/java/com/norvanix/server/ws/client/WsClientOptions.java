package com.norvanix.server.ws.client;

import javax.net.ssl.SSLContext;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * Settings of a WebSocket client ({@link SessionFactoryProvider}): transport, TLS, message
 * conversion, activity tracking and timeouts.
 *
 * @param <T> message type of the sessions
 */
public class WsClientOptions<T extends Message> {

	/**
	 * Registry sizing is fixed here and not taken from the constructor, so the getters always
	 * return 16 and 4.
	 */
	private static final int REGISTRY_CAPACITY = 16;
	private static final int REGISTRY_CONCURRENCY_LEVEL = 4;

	private final NioClientSocketChannelFactory channelFactory;
	private final int aliveCheckInterval;
	private final int sessionTimeout;
	private final SSLContext sslContext;
	private final MessageConverter<T> converter;
	private final boolean trackActivity;
	private final int connectTimeout;
	private final boolean tcpNoDelay;
	private final boolean readTimeoutEnabled;
	private final int readTimeout;

	/**
	 * @param aliveCheckInterval ms between checks of the sessions' activity
	 * @param sessionTimeout ms without activity after which a session counts as dead
	 * @param sslContext TLS context for wss, null for ws
	 * @param trackActivity whether received messages and pings count as session activity
	 * @param connectTimeout connect timeout, ms
	 * @param readTimeout read timeout, seconds; used when readTimeoutEnabled
	 */
	public WsClientOptions(NioClientSocketChannelFactory channelFactory, int aliveCheckInterval, int sessionTimeout,
						   SSLContext sslContext, MessageConverter<T> converter, boolean trackActivity, int connectTimeout,
						   boolean tcpNoDelay, boolean readTimeoutEnabled, int readTimeout) {
		// Values are stored as given, without range or null checks.
		this.channelFactory = channelFactory;
		this.aliveCheckInterval = aliveCheckInterval;
		this.sessionTimeout = sessionTimeout;
		this.sslContext = sslContext;
		this.converter = converter;
		this.trackActivity = trackActivity;
		this.connectTimeout = connectTimeout;
		this.tcpNoDelay = tcpNoDelay;
		this.readTimeoutEnabled = readTimeoutEnabled;
		// readTimeout is kept even when disabled, and only getReadTimeout reports it as 0.
		this.readTimeout = readTimeout;
	}

	public NioClientSocketChannelFactory getChannelFactory() {
		return channelFactory;
	}

	public int getAliveCheckInterval() {
		return aliveCheckInterval;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public MessageConverter<T> getConverter() {
		return converter;
	}

	public boolean isTrackActivity() {
		return trackActivity;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public boolean isReadTimeoutEnabled() {
		return readTimeoutEnabled;
	}

	public int getReadTimeout() {
		// no read timeout (and no timer for it) unless enabled
		return readTimeoutEnabled ? readTimeout : 0;
	}

	public int getRegistryCapacity() {
		return REGISTRY_CAPACITY;
	}

	public int getRegistryConcurrencyLevel() {
		return REGISTRY_CONCURRENCY_LEVEL;
	}
}
