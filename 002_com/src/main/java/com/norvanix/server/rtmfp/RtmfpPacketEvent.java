/*
 * Wraps an already decoded RtmfpPacket as a Netty MessageEvent, so RtmfpHandler.messageReceived
 * can be called without a real channel, as the log replay test does.
 */
package com.norvanix.server.rtmfp;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;

import com.norvanix.server.rtmfp.packet.RtmfpPacket;

/**
 * Wrapper to emulate Netty behaviour
 */
class RtmfpPacketEvent implements MessageEvent {
	
	private RtmfpPacket packet;
	
	RtmfpPacketEvent(RtmfpPacket packet) {
		this.packet = packet;
	}

	@Override
	public Object getMessage() {
		return packet;
	}

	@Override
	public SocketAddress getRemoteAddress() {
        // Every event reports the same fixed address, so anything keyed on remote address treats
        // all wrapped packets as one peer.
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
