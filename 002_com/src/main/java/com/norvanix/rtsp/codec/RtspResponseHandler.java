/*
 * Netty upstream handler that passes each decoded message from an RTSP connection to the agent
 * given at construction. Responses go to handleResponse, server-sent requests to handleRequest and
 * interleaved frames to onInterleavedPacket. Any other message type is logged and dropped.
 */
package com.norvanix.rtsp.codec;

import com.norvanix.server.client.IClient;
import com.norvanix.server.remote.rtsp.RtspAgent;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspResponseHandler extends SimpleChannelUpstreamHandler {
	private static Logger log = LoggerFactory.getLogger("RtspResponseHandler");

	private RtspAgent client;

	public RtspResponseHandler(IClient client) {
		// The cast fails with ClassCastException unless the client is an RtspAgent.
		this.client = (RtspAgent) client;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		// The guard avoids building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("messageReceived " + e.getMessage().toString());
		}
		Object msg = e.getMessage();
		if (msg instanceof DefaultHttpResponse) {
			client.handleResponse((DefaultHttpResponse) msg);
		} else if (msg instanceof DefaultHttpRequest){
			client.handleRequest((DefaultHttpRequest) msg);
		} else if (msg instanceof InterleavedFrame) {
			client.onInterleavedPacket((InterleavedFrame) msg);
		} else {
			log.warn("Received unknown message type " + msg.getClass().getName() + ", silently dropping.");
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Throwable cause = e.getCause();
		// IllegalArgumentException, such as the one RtspRequest throws for a bad URI, is swallowed
		// here. Every other exception goes to the superclass's default handling.
		if (!(cause instanceof IllegalArgumentException)) {
			super.exceptionCaught(ctx, e);
		}
	}
}
