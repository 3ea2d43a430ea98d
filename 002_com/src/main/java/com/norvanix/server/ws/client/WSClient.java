package com.norvanix.server.ws.client;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.handler.DelegateHandler;
import com.norvanix.server.client.handler.HandlerUtils;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.ws.message.WSMessage;
import com.norvanix.util.Utils;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client connected over WebSocket. Each text frame {"message": name, "data": [arguments]} is a
 * call of the application's handler, reached through the DelegateHandler; calls of the client go
 * back the same way.
 */
public class WSClient implements IWSClient {

	private static final Logger log = LoggerFactory.getLogger(WSClient.class);

	private final Channel channel;
	private final DelegateHandler handler;
	private final HttpRequest request;
	/**
	 * A random id until setClientId replaces it. The id is also the session id that
	 * injectRestContext sets.
	 */
	private String clientId = UUID.randomUUID().toString();
	private String appKey;
	private String pageUrl;
	private Map<String, RestMethodConfig> restClientConfig;
	/**
	 * The client this connection carries media for, when it is a media transport of another one.
	 */
	private IClient parent;
	/**
	 * volatile so that isClosed on another thread sees a close set by disconnect or
	 * onDisconnection.
	 */
	private volatile boolean closed;
	/**
	 * A plain int with no synchronization, so reads and updates should stay on one thread.
	 */
	private int countUnansweredPing;

	/**
	 * @param request the HTTP request that opened the WebSocket, null if there was none
	 */
	public WSClient(Channel channel, DelegateHandler handler, HttpRequest request) {
		this.channel = channel;
		this.handler = handler;
		this.request = request;
		if (request != null) {
			// The Origin header becomes the page url; it stays null when the header is absent.
			pageUrl = request.headers().get(HttpHeaders.Names.ORIGIN);
		}
	}

	/**
	 * Passes one message of the client to the handler: before the connection is accepted the
	 * DelegateHandler answers ("connection", "connectMediaTransport"), afterwards the application's
	 * handler does.
	 */
	public void onMessage(WSMessage message) {
		if (message == null || message.getMessage() == null) {
			log.warn("Message without name from client " + clientId);
			return;
		}
		// Missing data is passed on as an empty argument list.
		List<Object> data = message.getData() != null ? message.getData() : new ArrayList<>();
		try {
			// The call goes to the DelegateHandler's parent. Failures are only logged, and the
			// connection stays open.
			HandlerUtils.processRequest(this, handler.getParent(), message.getMessage(), new CallArguments(data));
		} catch (Exception e) {
			log.error("Failed to process message " + message.getMessage() + " of client " + clientId, e);
		}
	}

	/**
	 * The connection is gone: the handler ends the client's session.
	 */
	public void onDisconnection(String reason) {
		// closed is set before the handler runs, so calls made during teardown already see
		// isClosed.
		closed = true;
		handler.disconnect(this, reason);
	}

	@Override
	public void call(String mName, Object... mParams) {
		// A null array passed as the varargs becomes an empty argument list.
		WSMessage message = new WSMessage(mName, mParams != null ? new ArrayList<>(Arrays.asList(mParams)) : new ArrayList<>());
		String json;
		try {
			json = Utils.objectMapper.writeValueAsString(message);
		} catch (Exception e) {
			log.error("Failed to serialize " + mName + " for client " + clientId, e);
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Send to " + clientId + ": " + json);
		}
		// Once the channel is closed, the frame is skipped, not queued.
		if (channel.isOpen()) {
			channel.write(new TextWebSocketFrame(json));
		}
	}

	@Override
	public void binaryCall(byte[] data) {
		if (channel.isOpen()) {
			// wrappedBuffer shares the array, so the data must not change until the write
			// completes.
			channel.write(new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(data)));
		}
	}

	@Override
	public String getClientIp() {
		SocketAddress address = channel.getRemoteAddress();
		if (address instanceof InetSocketAddress) {
			return ((InetSocketAddress) address).getAddress().getHostAddress();
		}
		return null;
	}

	@Override
	public String getPageUrl() {
		return pageUrl;
	}

	@Override
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * @return the address the client connected to, e.g. ws://127.0.0.1:8080/
	 */
	@Override
	public String getInternalUrl() {
		SocketAddress local = channel.getLocalAddress();
		if (!(local instanceof InetSocketAddress)) {
			return null;
		}
		InetSocketAddress address = (InetSocketAddress) local;
		String path = request != null ? request.getUri() : "/";
		// Built from the local address and the opening request's path, "/" when there was no
		// request.
		return "ws://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
	}

	/**
	 * Sends the close frame with the code and reason, then closes the connection.
	 */
	@Override
	public void disconnect(int code, String reason) {
		log.info("Disconnect client " + clientId + ", code " + code + ": " + reason);
		closed = true;
		if (channel.isOpen()) {
			// The close frame is written first, and the channel closes after that write completes.
			channel.write(new CloseWebSocketFrame(code, reason)).addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public String getAppKey() {
		return appKey;
	}

	@Override
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	@Override
	public Map<String, RestMethodConfig> getRestClientConfig() {
		return restClientConfig;
	}

	@Override
	public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {
		this.restClientConfig = restClientConfig;
	}

	@Override
	public <T extends IContext> T injectRestContext(T context) {
		context.setAppKey(appKey);
		context.setSessionId(clientId);
		return context;
	}

	public Channel getChannel() {
		return channel;
	}

	public IClient getParent() {
		return parent;
	}

	public void setParent(IClient parent) {
		this.parent = parent;
	}

	public boolean isClosed() {
		// Also true when the channel was closed by other means.
		return closed || !channel.isOpen();
	}

	int getCountUnansweredPing() {
		return countUnansweredPing;
	}

	void setCountUnansweredPing(int countUnansweredPing) {
		this.countUnansweredPing = countUnansweredPing;
	}

	@Override
	public String toString() {
		return "WSClient{clientId='" + clientId + "', appKey='" + appKey + "', channel=" + channel + '}';
	}
}
