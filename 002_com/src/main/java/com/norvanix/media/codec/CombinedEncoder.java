/*
 * Sends each outgoing channel event of a socket shared by RTP and RTCP to one of two encoders,
 * chosen by the class of the event's message. The handler does no encoding itself and keeps no
 * state beyond the two encoders it is given.
 */
package com.norvanix.media.codec;

import com.norvanix.media.codec.data.DataEncoder;
import com.norvanix.media.codec.session.SessionEncoder;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;

import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

/**
 * Encoder of a socket that carries RTP and RTCP together: RTCP messages go to the data encoder,
 * everything else to the session encoder.
 */
public class CombinedEncoder implements ChannelDownstreamHandler {

    private final SessionEncoder sessionEncoder;
    private final DataEncoder dataEncoder;

    public CombinedEncoder(SessionEncoder sessionEncoder, DataEncoder dataEncoder) {
        this.sessionEncoder = sessionEncoder;
        this.dataEncoder = dataEncoder;
    }

    @Override
    public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // A single RtcpPacket is routed here as well as an RtcpCompound. Events that are not
        // MessageEvents, such as state changes, always take the session branch, so the data
        // encoder gets none of them from this handler.
        if (e instanceof MessageEvent && (((MessageEvent) e).getMessage() instanceof RtcpCompound
                || ((MessageEvent) e).getMessage() instanceof RtcpPacket)) {
            dataEncoder.handleDownstream(ctx, e);
        } else {
            sessionEncoder.handleDownstream(ctx, e);
        }
    }
}
