/*
 * Turns each frame that the length decoder delivers into a packet and passes it on to the handler.
 * Events that are not messages go through unchanged.
 */
package com.norvanix.frep.server;

import com.norvanix.packet.AbstractPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

/**
 * Decode whole messages
 */
public class FrepDecoder implements ChannelUpstreamHandler {

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (!(e instanceof MessageEvent)) {
            ctx.sendUpstream(e);
            return;
        }

        MessageEvent evt = (MessageEvent) e;
        // A message that is not a buffer is dropped, not forwarded.
        if (!(evt.getMessage() instanceof ChannelBuffer)) {
            return;
        }

        // Decode message
        AbstractPacket msg = AbstractPacket.decode((ChannelBuffer) evt.getMessage());

        // When decode returns null, the frame is dropped without an error.
        if (msg != null) {
            Channels.fireMessageReceived(ctx, msg, evt.getRemoteAddress());
        }
    }
}
