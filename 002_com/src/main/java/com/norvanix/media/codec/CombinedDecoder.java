package com.norvanix.media.codec;

import com.norvanix.ice.mux.PacketClassifier;
import com.norvanix.media.codec.data.DataDecoder;
import com.norvanix.media.codec.session.SessionDecoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.MessageEvent;

/**
 * Decoder of a socket that carries RTP and RTCP together (RFC 5761): each datagram goes to the
 * data (RTCP) decoder when its packet type byte is an RTCP type, else to the session (RTP) decoder.
 */
public class CombinedDecoder implements ChannelUpstreamHandler {

    private final SessionDecoder sessionDecoder;
    private final DataDecoder dataDecoder;

    public CombinedDecoder(SessionDecoder sessionDecoder, DataDecoder dataDecoder) {
        this.sessionDecoder = sessionDecoder;
        this.dataDecoder = dataDecoder;
    }

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // Channel state events and messages that are not buffers go straight up, bypassing both
        // decoders.
        if (!(e instanceof MessageEvent) || !(((MessageEvent) e).getMessage() instanceof ChannelBuffer)) {
            ctx.sendUpstream(e);
            return;
        }
        ChannelBuffer buf = (ChannelBuffer) ((MessageEvent) e).getMessage();
        // A datagram of one byte or less cannot hold a packet type, so it goes to the session
        // decoder. Both decoders run with this handler's context.
        if (buf.readableBytes() > 1 && PacketClassifier.isRtcp(buf)) {
            dataDecoder.handleUpstream(ctx, e);
        } else {
            sessionDecoder.handleUpstream(ctx, e);
        }
    }
}
