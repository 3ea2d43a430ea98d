package com.norvanix.media.codec;

import com.norvanix.media.codec.data.DataChannelHandler;
import com.norvanix.media.codec.session.SessionChannelHandler;
import com.norvanix.rtp.packet.RtcpCompound;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.MessageEvent;

/**
 * Last handler of a socket that carries RTP and RTCP together: decoded RTCP goes to the data
 * handler, everything else to the session handler.
 */
public class CombinedHandler implements ChannelUpstreamHandler {

    private final SessionChannelHandler sessionHandler;
    private final DataChannelHandler dataHandler;

    public CombinedHandler(SessionChannelHandler sessionHandler, DataChannelHandler dataHandler) {
        this.sessionHandler = sessionHandler;
        this.dataHandler = dataHandler;
    }

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // Only a decoded compound goes to the data handler. A lone RtcpPacket, along with all
        // channel state events, goes to the session handler.
        if (e instanceof MessageEvent && ((MessageEvent) e).getMessage() instanceof RtcpCompound) {
            dataHandler.handleUpstream(ctx, e);
        } else {
            sessionHandler.handleUpstream(ctx, e);
        }
    }
}
