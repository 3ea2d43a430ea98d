/*
 * Serializes outgoing packets into buffers for the channel and passes every other downstream event
 * on unchanged.
 */
package com.norvanix.frep.server;

import com.norvanix.packet.AbstractPacket;

import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

/**
 * Message encoder
 */
public class FrepEncoder implements ChannelDownstreamHandler {
    @Override
    public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (!(e instanceof MessageEvent)) {
            ctx.sendDownstream(e);
            return;
        }

        // An unwritable channel fails the write future at once instead of queuing the write.
        if (!ctx.getChannel().isWritable()) {
            e.getFuture().setFailure(new IllegalStateException("Channel is not writable"));
            return;
        }
        // Only packet messages are written. The buffer keeps the original future and remote
        // address, so the caller's future reports the real write.
        if (((MessageEvent) e).getMessage() instanceof AbstractPacket) {
            Channels.write(ctx, e.getFuture(), ((AbstractPacket) ((MessageEvent) e).getMessage()).toBuffer(), ((MessageEvent) e).getRemoteAddress());
        }
    }
}
