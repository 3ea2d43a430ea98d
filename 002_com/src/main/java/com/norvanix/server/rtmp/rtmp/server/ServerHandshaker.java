/*
 * Collects inbound bytes in one buffer across calls, so the handshake works however TCP splits it.
 * The answered flag separates waiting for C0+C1 from waiting for C2. Once C2 is consumed, the
 * handler drops out of the pipeline.
 */
package com.norvanix.server.rtmp.rtmp.server;

import com.norvanix.server.rtmp.rtmp.Handshake;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Server side of the RTMP handshake: reads C0+C1, answers S0+S1+S2 (S2 echoes C1), reads C2,
 * then leaves the pipeline and passes on any bytes that followed C2.
 */
public class ServerHandshaker extends SimpleChannelUpstreamHandler {

    private final ChannelBuffer received = ChannelBuffers.dynamicBuffer(2 * Handshake.BLOCK_SIZE + 1);
    private boolean answered;

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        received.writeBytes((ChannelBuffer) e.getMessage());
        if (!answered) {
            // C0 is one version byte and C1 is one block, so nothing is read until both have
            // arrived.
            if (received.readableBytes() < 1 + Handshake.BLOCK_SIZE) {
                return;
            }
            received.skipBytes(1);
            ChannelBuffer c1 = received.readBytes(Handshake.BLOCK_SIZE);
            // Written from this handler's context, so the reply passes only through the handlers
            // below it.
            Channels.write(ctx, Channels.future(ctx.getChannel()), ChannelBuffers.wrappedBuffer(Handshake.versionAndBlock(), c1));
            answered = true;
        }
        if (received.readableBytes() < Handshake.BLOCK_SIZE) {
            return;
        }
        received.skipBytes(Handshake.BLOCK_SIZE);
        // Removed before forwarding, so the leftover bytes and every later read reach the next
        // handler instead of this one.
        ctx.getPipeline().remove(this);
        if (received.readable()) {
            Channels.fireMessageReceived(ctx, received.readBytes(received.readableBytes()));
        }
    }
}
