/*
 * Performs the client side of the RTMP handshake before any RTMP messages are handled. On connect
 * it writes the version byte with the first block and holds back the connected event. It then
 * gathers incoming bytes until the version byte and two blocks have arrived, echoes S1 back and
 * removes itself from the pipeline. After that it passes the held event, followed by any extra
 * bytes, to the handlers behind it.
 */
package com.norvanix.server.remote.rtmp;

import com.norvanix.server.rtmp.rtmp.Handshake;
import com.norvanix.server.rtmp.rtmp.client.RtmpOptions;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of the RTMP handshake: sends C0+C1 once connected, reads S0+S1+S2, answers with C2
 * (the echo of S1), then leaves the pipeline. The connected event goes on to the handlers behind
 * only then, with any bytes that came after S2.
 */
public class RtmpHandshaker extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(RtmpHandshaker.class);
    /**
     * One version byte plus S1 and S2, each Handshake.BLOCK_SIZE long.
     */
    private static final int RESPONSE_SIZE = 1 + 2 * Handshake.BLOCK_SIZE;

    private final RtmpOptions options;
    private final ChannelBuffer received = ChannelBuffers.dynamicBuffer(RESPONSE_SIZE);
    private ChannelStateEvent connectedEvent;

    public RtmpHandshaker(RtmpOptions options) {
        this.options = options;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // The event is kept and not sent upstream, so later handlers see the connection only after
        // the handshake completes.
        connectedEvent = e;
        Channels.write(ctx, Channels.future(ctx.getChannel()), Handshake.versionAndBlock());
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        received.writeBytes((ChannelBuffer) e.getMessage());
        // The response may arrive split across reads. Bytes keep collecting in received until all
        // of S0, S1 and S2 are present.
        if (received.readableBytes() < RESPONSE_SIZE) {
            return;
        }
        int version = received.readUnsignedByte();
        if (version != Handshake.VERSION) {
            // A version mismatch is only logged, and the handshake carries on.
            log.warn("Server " + options.getHost() + " answered handshake with version " + version);
        }
        ChannelBuffer s1 = received.readBytes(Handshake.BLOCK_SIZE);
        // S2 is skipped without being checked.
        received.skipBytes(Handshake.BLOCK_SIZE);
        Channels.write(ctx, Channels.future(ctx.getChannel()), s1);
        // The handler is removed before the held event and leftover bytes are sent on, so later
        // reads go directly to the handlers behind.
        ctx.getPipeline().remove(this);
        if (connectedEvent != null) {
            ctx.sendUpstream(connectedEvent);
        }
        if (received.readable()) {
            // Bytes read past S2 already belong to the RTMP stream. For example, a read holding
            // RESPONSE_SIZE + 5 bytes passes those 5 bytes on as a message.
            Channels.fireMessageReceived(ctx, received.readBytes(received.readableBytes()));
        }
    }
}
