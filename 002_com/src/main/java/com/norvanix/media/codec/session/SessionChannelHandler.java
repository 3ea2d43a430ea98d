package com.norvanix.media.codec.session;

import com.norvanix.media.session.api.MediaSession;
import com.norvanix.rtp.packet.RtpPacket;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last handler of a session pipeline: hands each decoded RtpPacket, with the address it came
 * from, to the media session.
 */
public class SessionChannelHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(SessionChannelHandler.class);

    private final MediaSession session;

    public SessionChannelHandler(MediaSession session) {
        this.session = session;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Only RtpPacket messages go to the session. Anything else continues upstream.
        if (e.getMessage() instanceof RtpPacket) {
            session.dataPacketReceived(e.getRemoteAddress(), (RtpPacket) e.getMessage());
        } else {
            super.messageReceived(ctx, e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // The error is logged with its cause only and not passed upstream. Nothing here closes the
        // channel, so later packets are still handled.
        log.warn("Failed to handle RTP packet: " + e.getCause());
    }
}
