/*
 * Drives one outgoing WebSocket connection through its states. connect builds a Netty bootstrap,
 * blocks until the TCP connect finishes, registers itself in the shared SessionRegistry and starts
 * the handshake. After that, WebSocketClientHandler marks it CONNECTED and feeds it frames. Text
 * frames become Messages passed to every listener, except message-level pings, which are answered
 * with a pong. State and last activity each have their own lock, since caller and I/O threads both
 * touch them.
 */
package com.norvanix.server.ws.client;

import com.norvanix.server.remote.AgentInitException;
import com.norvanix.sdk.setting.Settings;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class represents a WebSocket client connection.
 */
class ClientSession implements Session {
	
	private static final Logger log = LoggerFactory.getLogger(ClientSession.class);
	
	/**
	 * Guards only lastActivity; activity updates never take stateLock.
	 */
	private final Object activityLock = new Object();
	private final Object stateLock = new Object();
	private final MessageConverter converter;
	/**
	 * Copy-on-write, so notification loops can run while listeners are added or removed; a
	 * listener added twice is held once.
	 */
	private final Set<ConnectionListener> listeners = new CopyOnWriteArraySet<>();
	private final NioClientSocketChannelFactory channelFactory;
	private final URI uri;
	private final SessionRegistry registry;
	private final SSLContext sslContext;
	private final String host;
	private final boolean ignoreActivity;
	private final int connectTimeout;
    /**
     * Written by the connect future's listener on an I/O thread and read elsewhere, hence
     * volatile; null until the TCP connect succeeds.
     */
    private volatile Channel channel = null;
	//state is shared between two threads, make sure to always use it in synchronized block
	private WsState state = WsState.NEW;
	//activity is shared between two threads, make sure to always use it in synchronized block
	private long lastActivity = -1;

	private final boolean tcpNoDelay;
	private final HashedWheelTimer timer;
	private final int readTimeout;

	public ClientSession(URI uri, SessionRegistry registry, MessageConverter converter,
						 SSLContext sslContext, NioClientSocketChannelFactory channelFactory,
						 boolean ignoreActivity, int connectTimeout, boolean nagleAlgorithm, HashedWheelTimer timer, int readTimeout) {
		this.uri = uri;
		host = uri.getHost();
		this.registry = registry;
		this.converter = converter;
		this.sslContext = sslContext;
		this.channelFactory = channelFactory;
		this.ignoreActivity = ignoreActivity;
		this.connectTimeout = connectTimeout;
		this.tcpNoDelay = nagleAlgorithm;
		this.timer = timer;
		this.readTimeout = readTimeout;
	}

	@Override
	public void addListener2(ConnectionListener listener) {
        WsState state = getState();
        // A session in FAILED or DISCONNECTED is never connected again, so a late listener is told
        // the final state at once and is not stored.
        if (WsState.FAILED.equals(state) || WsState.DISCONNECTED.equals(state)) {
            listener.onStateChange(this, state);
        } else {
            this.listeners.add(listener);
        }
	}

	@Override
	public void removeListener(ConnectionListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public void connect(int localPort) throws Exception {
		// Only a NEW session connects; any other state returns at once, so one session serves a
		// single connection attempt.
		if (WsState.NEW.equals(getState())) {
			try {
                ClientBootstrap bootstrap = new ClientBootstrap(channelFactory);

                // This timeout bounds how long the future below stays pending, which matters
                // because the latch wait has no timeout of its own.
                bootstrap.setOption("connectTimeoutMillis", connectTimeout);
                if (tcpNoDelay) {
                    bootstrap.setOption("tcpNoDelay", true);
                }
                // A positive port binds the local end to the configured local IP and that port;
                // zero or less leaves the choice to the OS.
                if (localPort > 0) {
                    bootstrap.setOption("localAddress", new InetSocketAddress(Settings.IP_LOCAL.getValue(), localPort));
                }

                String protocol = uri.getScheme();
                if (!"ws".equals(protocol) && !"wss".equals(protocol)) {
                    throw new IllegalArgumentException("Unsupported protocol: " + protocol);
                }

                WebSocketClientHandshaker handshaker = new WebSocketClientHandshakerFactory().newHandshaker(uri, WebSocketVersion.V13, null, false, null);

                bootstrap.setPipelineFactory(new ChannelPipelineInitializer(sslContext, handshaker, registry, timer, readTimeout));

                setState(WsState.PENDING);
                updateLastActivity();

                if (log.isDebugEnabled()) log.debug("Connect " + this);
                // A URI without a port uses 443 for wss and 80 for ws.
                int port = uri.getPort() != -1 ? uri.getPort() : ("wss".equals(protocol) ? 443 : 80);
                ChannelFuture future = bootstrap.connect(new InetSocketAddress(uri.getHost(), port));

                if (log.isDebugEnabled()) log.debug("Connect in progress " + this);
                CountDownLatch awaitFuture = new CountDownLatch(1);
                // Runs on a Netty thread and either records the channel or marks FAILED. The latch
                // releases the caller only afterwards, so the checks below see the outcome.
                future.addListener(f -> {
                    if (log.isDebugEnabled()) log.debug("Connect's future returned " + this);
                    if (f.isSuccess()) {
                        if (log.isDebugEnabled()) log.debug("Connect success " + this);
                        channel = f.getChannel();
                    } else {
                        if (log.isDebugEnabled()) log.debug("Connect failed " + this);
                        setState(WsState.FAILED);
                    }
                    awaitFuture.countDown();
                });
                try {
                    if (log.isDebugEnabled()) log.debug("Wait for establishment " + this);
                    awaitFuture.await();
                } catch (InterruptedException e) {
                    if (log.isDebugEnabled()) log.debug("Connection interrupted " + this);
                    throw new AgentInitException("Interrupted while waiting for streaming connection to arrive.");
                }
                // disconnect may run during the wait and set DISCONNECTED. The new channel is then
                // closed and dropped from the registry instead of being handshaken.
                if (WsState.DISCONNECTED.equals(getState())) {
                    if (channel != null) {
                        channel.close();
                        registry.removeSession(channel);
                    }
                } else if (WsState.FAILED.equals(getState())) {
                    throw new AgentInitException("Something bad happened...");
                } else {
                    //register the session so that messages received on its channel reach it
                    registry.addSession(this);
                    // Registration comes first so the handler can find this session when the
                    // handshake response arrives.
                    handshaker.handshake(channel);
                    if (log.isDebugEnabled()) log.debug("Started handshake for " + this);
                }
			} catch (Exception e) {
                // Any failure, including an unsupported scheme or the FAILED branch above, sets
                // FAILED and removes the channel's registry entry before rethrowing.
                setState(WsState.FAILED);
                if (channel != null) {
                    registry.removeSession(channel);
                }
				throw e;
			}
		}
	}

    @Override
    public void connect() throws Exception {
        connect(0);
	}

	@Override
	public void disconnect() {
		// Repeat calls, and calls after a failure, do nothing. The state is set first so a connect
		// still waiting on its future sees DISCONNECTED.
		if (!WsState.DISCONNECTED.equals(getState()) && !WsState.FAILED.equals(getState())) {
            setState(WsState.DISCONNECTED);
			if (log.isDebugEnabled()) log.debug("Disconnect from " + uri);
            if (channel != null) {
				registry.removeSession(channel);
				if (channel.isConnected()) {
					// Sends a close frame and closes the channel once that write completes; a
					// channel that is not connected gets nothing.
					channel.write(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
				}
			}
		}
	}

	/**
	 * Converts and redirects text message {@link TextWebSocketFrame} to the client.
	 * Converts websocket text frame into a {@link Message} and then passes to the 
	 * all connected receivers. Ping messages are answered and not passed further.
	 * @param frame text frame
	 */
	protected void onTextFrame(TextWebSocketFrame frame) {
		Message message = converter.convertTo(frame);
		// Message-level pings are answered here and not delivered; frame-level pings are handled
		// in WebSocketClientHandler.
		if (handlePing(message)) {
			return;
		}
		if (log.isDebugEnabled()) {
            log.debug(getHost() + " " + "messageReceived " + message);
        }
		for (ConnectionListener listener: listeners) {
			// A listener's failure is logged and the loop goes on, so one bad listener does not
			// stop delivery to the others.
			try {
				listener.onMessage(message);
			} catch (Exception e) {
				log.warn("Failed to pass message to listener", e);
			}
		}
	}
	
	/**
	 * Checks if message is a ping and updates activity
	 * @param message a message
	 * @return is ping
	 */
	private boolean handlePing(Message message) {
		if (message.isPing()) {
			if (log.isTraceEnabled()) {
				log.trace("Received ping");
			}
			updateLastActivity();
			send(converter.createPong(message));
			return true;
		}
		return false;
	}

	/**
	 * updates activity of the client
	 * ping messages count as activity
	 * 
	 */
	protected void updateLastActivity() {
		if (ignoreActivity) {
			//do nothing
			return;
		}
		synchronized (activityLock) {
			// Math.max keeps the time from moving backwards: with 5000 stored and the clock at
			// 4800 after an adjustment, 5000 stays. When activity is ignored, the value stays at
			// its initial -1.
			lastActivity = Math.max(System.currentTimeMillis(), lastActivity);
		}
	}

	protected void setState(WsState state) {
		synchronized (stateLock) {
            if (log.isDebugEnabled()) {
                log.debug("Session state for " + uri + " changed from " + this.state + " to " + state);
            }
			this.state = state;
		}
		// Listeners run after the lock is released, so one that calls getState or setState does
		// not run while this thread holds stateLock.
		notifyStateChange(state);
	}

	private void notifyStateChange(WsState state) {
		for (ConnectionListener listener : listeners) {
			try {
				listener.onStateChange(this, state);
			} catch (Exception e) {
                log.error("Failed to notify listener about new state " + state, e);
			}
		}
	}

	@Override
	public ChannelFuture send(Message msg) {
		TextWebSocketFrame textWebSocketFrame = converter.convertFrom(msg);
		if (log.isDebugEnabled()) {
			log.debug("Send message " + msg);
			log.debug("send frame " + textWebSocketFrame);
		}
		// Relies on the channel set by a successful connect.
		return channel.write(textWebSocketFrame);
	}

	@Override
	public boolean trySend(Message msg) {
		TextWebSocketFrame textWebSocketFrame = converter.convertFrom(msg);
		// Writes only when the pipeline holds a handler under the WS_ENCODER name; otherwise
		// nothing is sent and false is returned.
		if (channel.getPipeline().getNames().contains(ChannelPipelineInitializer.WS_ENCODER)) {
			channel.write(textWebSocketFrame);
			return true;
		}
		return false;
	}

	protected Channel getChannel() {
		return channel;
	}

	@Override
	public WsState getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	@Override
	public long getLastActivityTime() {
		synchronized (activityLock) {
			return lastActivity;
		}
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Session{");
		sb.append("uri=").append(uri);
		sb.append(", id='").append(host).append('\'');
		sb.append(", ch=").append(channel);
		sb.append(", state=").append(state);
		sb.append(", session=").append(super.toString());
		sb.append('}');
		return sb.toString();
	}
}
