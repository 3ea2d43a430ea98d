/*
 * Routes upstream events for a client channel to its ClientSession, looked up in the shared
 * registry on every event. The first inbound message completes the handshake and moves the session
 * to CONNECTED, and later messages must be WebSocket frames. Any exception caught on the channel
 * removes the session from the registry and marks it FAILED.
 */
package com.norvanix.server.ws.client;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client handler for the given {@link WebSocketClientHandshaker}.
 * It finishes the handshake, passes text frames to the {@link ClientSession}
 * registered for the channel in the {@link SessionRegistry}, disconnects the
 * session on close frames and answers ping frames with pong frames.
 */
class WebSocketClientHandler extends SimpleChannelUpstreamHandler {
	private static final Logger LOG = LoggerFactory.getLogger(WebSocketClientHandler.class);

    private final WebSocketClientHandshaker handshaker;
	private final SessionRegistry registry;



	public WebSocketClientHandler(WebSocketClientHandshaker handshaker, SessionRegistry registry) {
		this.handshaker = handshaker;
		this.registry = registry;
	}


	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object msg = e.getMessage();
		if (LOG.isTraceEnabled()) {
			LOG.trace("messageReceived: " + msg);
		}
		Channel ch = ctx.getChannel();
		// A channel with no registered session, such as one already removed by disconnect or an
		// earlier exception, is closed and the message dropped.
		ClientSession session = registry.findSession(ch);
		if (session == null) {
			LOG.warn("Received message on channel without session, ch " + ch);
			ch.close();
			return;
		}
		// Until the handshake completes, the inbound message is taken as the HTTP upgrade
		// response. CONNECTED is set before finishHandshake, so if the response is rejected, the
		// thrown exception reaches exceptionCaught, which replaces it with FAILED.
		if (!handshaker.isHandshakeComplete()) {
			session.setState(WsState.CONNECTED);
			handshaker.finishHandshake(ch, (HttpResponse) e.getMessage());
			return;
		}
		// After the handshake an HTTP response is unexpected; throwing routes it through
		// exceptionCaught and fails the session.
		if (e.getMessage() instanceof HttpResponse) {
			HttpResponse response = (HttpResponse) e.getMessage();
			throw new Exception("Unexpected HttpResponse (status=" + response.getStatus() + ", content="
					+ response.getContent().toString(CharsetUtil.UTF_8) + ')');
		}
		WebSocketFrame frame = (WebSocketFrame) e.getMessage();
		if (frame instanceof TextWebSocketFrame) {
			session.onTextFrame((TextWebSocketFrame) frame);
		} else if (frame instanceof CloseWebSocketFrame) {
			session.disconnect();
		} else if (frame instanceof PingWebSocketFrame) {
			// Frame-level pings count as activity and get a pong carrying the same payload. Pong,
			// binary and continuation frames fall through and are ignored.
			session.updateLastActivity();
			ch.write(new PongWebSocketFrame(frame.getBinaryData()));
		}
		//else ignore
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		LOG.info("Exception on channel " + ctx.getChannel() + ", " + e.getCause().getMessage());
		if (LOG.isDebugEnabled()) {
			LOG.debug("exceptionCaught", e.getCause());
		}
		Channel channel = ctx.getChannel();
		// Removing first means later messages on this channel hit the no-session branch and close
		// the channel.
		ClientSession session = registry.removeSession(channel);
		if (session != null) {
            session.setState(WsState.FAILED);
        }
	}
}
