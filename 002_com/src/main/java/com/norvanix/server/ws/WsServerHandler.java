/*
 * Turns an HTTP GET into a WebSocket connection and then routes its frames. After the handshake is
 * written, a WSClient with a new DelegateHandler is registered in the WSClients singleton, keyed
 * by channel. Every later frame looks its client up there by channel. Close, ping and pong are
 * handled here, and text frames are parsed as WSMessage JSON and passed to the client. When the
 * channel closes, channelClosed removes the client from the registry and tells it about the
 * disconnection.
 */
package com.norvanix.server.ws;

import com.norvanix.server.client.handler.DelegateHandler;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.server.ws.json.JsonUtil;
import com.norvanix.server.ws.message.WSMessage;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side of the client WebSocket: upgrades the HTTP request, registers a {@link WSClient}
 * with a new DelegateHandler, and hands it each JSON text frame.
 */
class WsServerHandler extends SimpleChannelUpstreamHandler {

	private static final Logger log = LoggerFactory.getLogger(WsServerHandler.class);
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, passed to the handshaker factory as the largest frame
	 * payload it accepts.
	 */
	private static final int MAX_FRAME_SIZE = 10 * 1024 * 1024;

	private final boolean ssl;

	WsServerHandler(boolean ssl) {
		this.ssl = ssl;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		Object msg = e.getMessage();
		if (msg instanceof HttpRequest) {
			handleHttpRequest(ctx, (HttpRequest) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx, (WebSocketFrame) msg);
		}
	}

	private void handleHttpRequest(ChannelHandlerContext ctx, HttpRequest req) {
		// Any other method gets 403 Forbidden, and sendHttpResponse closes the connection after
		// writing it.
		if (req.getMethod() != HttpMethod.GET) {
			sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
			return;
		}
		// No subprotocols (null) and no extensions (false) are offered; the location comes from
		// getLocation.
		WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(getLocation(req), null, false, MAX_FRAME_SIZE);
		WebSocketServerHandshaker handshaker = factory.newHandshaker(req);
		// A null handshaker means the request's WebSocket version is not supported; the factory
		// sends that answer and no client is registered.
		if (handshaker == null) {
			factory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
			return;
		}
		// The client is registered right after the handshake is written, without waiting for it to
		// finish, so the first text frames already find it in WSClients.
		handshaker.handshake(ctx.getChannel(), req).addListener(WebSocketServerHandshaker.HANDSHAKE_LISTENER);
		WSClient client = new WSClient(ctx.getChannel(), new DelegateHandler(), req);
		WSClients.getInstance().addClient(client);
		log.info("WebSocket client connected " + client);
	}

	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
		// Looked up before the frame type is checked; it is null when the channel was never
		// upgraded or its client has already been removed.
		WSClient client = WSClients.getInstance().getClient(ctx.getChannel());
		if (frame instanceof CloseWebSocketFrame) {
			if (client != null) {
				// Code 1000 sends a close frame and then closes the channel, which in turn
				// triggers channelClosed and its cleanup.
				client.disconnect(1000, "Normal disconnect");
			} else {
				ctx.getChannel().close();
			}
			return;
		}
		if (frame instanceof PingWebSocketFrame) {
			// The pong echoes the ping's payload.
			ctx.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
			return;
		}
		if (frame instanceof PongWebSocketFrame) {
			// Resets the client's unanswered ping count, so the keep-alive round does not
			// disconnect it.
			WSClients.getInstance().handlePong(ctx.getChannel());
			return;
		}
		// Binary and continuation frames are logged and dropped.
		if (!(frame instanceof TextWebSocketFrame)) {
			log.warn(frame.getClass().getSimpleName() + " frames are not supported, channel " + ctx.getChannel());
			return;
		}
		if (client == null) {
			log.warn("Text frame on a channel without client " + ctx.getChannel());
			return;
		}
		String text = ((TextWebSocketFrame) frame).getText();
		if (log.isDebugEnabled()) {
			log.debug("Received from " + client.getClientId() + ": " + text);
		}
		// WSClient.onMessage logs and ignores a message that is null or has no name.
		client.onMessage(JsonUtil.getInstance().fromJson(text, WSMessage.class));
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// removeClient returns null when a keep-alive round or shutdown already removed the client
		// and called onDisconnection, so the client is not told twice.
		WSClient client = WSClients.getInstance().removeClient(ctx.getChannel());
		if (client != null) {
			log.info("WebSocket client disconnected " + client);
			client.onDisconnection("Channel closed");
		}
		super.channelClosed(ctx, e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		log.info("Exception on channel " + ctx.getChannel() + ": " + e.getCause());
		if (log.isDebugEnabled()) {
			log.debug("exceptionCaught", e.getCause());
		}
		// Closing the channel on any exception leads into channelClosed, which removes and
		// notifies the client.
		ctx.getChannel().close();
	}

	private String getLocation(HttpRequest req) {
		return (ssl ? "wss://" : "ws://") + req.headers().get(HttpHeaders.Names.HOST) + req.getUri();
	}

	private static void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
		// The body is the status text, e.g. "403 Forbidden"; Content-Length is set from it, and
		// the CLOSE listener closes the channel once the write completes.
		res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(res, res.getContent().readableBytes());
		ChannelFuture f = ctx.getChannel().write(res);
		f.addListener(ChannelFutureListener.CLOSE);
	}
}
