/*
 * Wraps one Netty channel as a FlashClient, and the constructor copies the channel's remote
 * address. call() swaps TransferObject arguments for their data and writes one CommandMessage.
 * disconnect() runs the parent's logic before it closes the connection.
 */
package com.norvanix.server.rtmp.rtmp.server.client;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.rtmfp.client.FlashClient;
import com.norvanix.server.rtmp.rtmp.message.CommandMessage;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;

/**
 * Flash client that reached the server over RTMP: calls to it go out as AMF0 commands on its
 * connection.
 */
public class RtmpFlashClient extends FlashClient {

    private final Channel channel;

    public RtmpFlashClient(Channel channel) {
        this.channel = channel;
        setAddress(channel.getRemoteAddress());
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public void call(String function, Object... args) {
        // A call on a connection that is no longer connected is dropped without an error.
        if (channel.isConnected()) {
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = args[i] instanceof TransferObject ? ((TransferObject) args[i]).getData() : args[i];
            }
            channel.write(new CommandMessage(function, 0, null, values));
        }
    }

    @Override
    public void disconnect(int code, String reason) {
        super.disconnect(code, reason);
        channel.close();
    }

    @Override
    public String getClientIp() {
        // When the remote address is not an InetSocketAddress, the parent's answer is returned
        // instead.
        if (channel.getRemoteAddress() instanceof InetSocketAddress) {
            return ((InetSocketAddress) channel.getRemoteAddress()).getAddress().getHostAddress();
        }
        return super.getClientIp();
    }
}
