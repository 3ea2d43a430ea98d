package com.norvanix.media.codec.data;

import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.rtp.packet.RtcpCompound;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last handler of a data pipeline: hands each decoded RtcpCompound, with the address it came
 * from, to the data handler.
 */
public class DataChannelHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(DataChannelHandler.class);

    private final MediaDataHandler handler;

    public DataChannelHandler(MediaDataHandler handler) {
        this.handler = handler;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Only RtcpCompound messages go to the data handler. Anything else continues upstream.
        if (e.getMessage() instanceof RtcpCompound) {
            handler.processRtcpCompound(e.getRemoteAddress(), (RtcpCompound) e.getMessage());
        } else {
            super.messageReceived(ctx, e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // The error is logged with its cause only and not passed upstream. Nothing here closes the
        // channel, so later packets are still handled.
        log.warn("Failed to handle RTCP packet: " + e.getCause());
    }
}
