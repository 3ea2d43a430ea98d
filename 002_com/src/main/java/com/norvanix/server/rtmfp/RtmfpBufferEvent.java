/*
 * Wraps a Netty ChannelBuffer as a MessageEvent, so code that expects Netty message events can be
 * given a raw buffer without a real channel. It reports a fixed remote address and has no channel
 * or future.
 */
package com.norvanix.server.rtmfp;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;

/**
 * Wrapper to emulate Netty behaviour
 */
class RtmfpBufferEvent implements MessageEvent {
	
	private ChannelBuffer buffer;
	
	RtmfpBufferEvent(ChannelBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public Object getMessage() {
		return buffer;
	}

	@Override
	public SocketAddress getRemoteAddress() {
        // Builds a new address object on each call, but always with the same host and port, so
        // anything keyed on the remote address sees one sender.
        return new InetSocketAddress("203.0.113.10", 50000);
	}

	@Override
	public Channel getChannel() {
		return null;
	}

	@Override
	public ChannelFuture getFuture() {
		return null;
	}

}
