/*
 * Wraps captured TCP payload and a channel as a Netty MessageEvent so the RTMP decoder can be fed
 * without a pipeline; the remote address is read from the channel on each call.
 */
package com.norvanix.tools.pcap;

import java.net.SocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SucceededChannelFuture;

/**
 * Received-bytes event that hands captured TCP payload to the RTMP decoder outside of a pipeline.
 */
class MessageEventImpl implements MessageEvent {

    private final Object message;
    private final Channel channel;

    MessageEventImpl(Object message, Channel channel) {
        this.message = message;
        this.channel = channel;
    }

    @Override
    public Object getMessage() {
        return message;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return channel.getRemoteAddress();
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public ChannelFuture getFuture() {
        // Returns a new future that is already marked succeeded on each call, so a caller waiting
        // on it returns at once.
        return new SucceededChannelFuture(channel);
    }
}
