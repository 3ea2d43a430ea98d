/*
 * Routes each incoming RTMFP packet by its type: handshake messages go to a HandshakeHandler and
 * everything else to a SessionHandler. Both are created once per RtmfpHandler and called directly,
 * not through the pipeline, so the handshake cookies and cached responses last as long as this
 * instance. Exceptions are only logged.
 */
package com.norvanix.server.rtmfp.handler;

import com.norvanix.server.rtmfp.packet.RtmfpPacket;
import com.norvanix.server.rtmfp.handshake.HandshakeMessage;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input handler for RTMFP packets.
 */
public class RtmfpHandler extends SimpleChannelUpstreamHandler {
	private static final Logger logger = LoggerFactory.getLogger("RTMFPHandler");
	private HandshakeHandler handshakeHandler;
	private SessionHandler sessionHandler = new SessionHandler();

	/**
	 * Constructor
	 */
	public RtmfpHandler() {
		handshakeHandler = new HandshakeHandler();
	}

	/**
	 * Passes handshake packets to the handshake handler and all others to the
	 * session handler.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		RtmfpPacket packet = (RtmfpPacket) e.getMessage();
		if (packet instanceof HandshakeMessage) {
			handshakeHandler.messageReceived(ctx, e);
		} else {
			sessionHandler.messageReceived(ctx, e);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// Because super is not called, this method neither closes the channel nor passes the event
		// further up.
		logger.error("Got exception on ctx " + ctx, e.getCause());
	}
}
