package com.norvanix.media.codec.data;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.RawPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Writes each RtcpCompound (or single RtcpPacket) as one datagram, protected (SRTCP) when a
 * transformer is set. Other messages pass unchanged.
 */
public class DataEncoder extends OneToOneEncoder {

    private final MediaTransformer transformer;

    public DataEncoder() {
        this(null);
    }

    public DataEncoder(MediaTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        ChannelBuffer buf;
        if (msg instanceof RtcpCompound) {
            buf = ((RtcpCompound) msg).encode();
        } else if (msg instanceof RtcpPacket) {
            buf = ((RtcpPacket) msg).encode();
        } else {
            // Messages that are neither compounds nor packets pass through unchanged.
            return msg;
        }
        if (transformer != null) {
            // SRTCP protects the encoded bytes, so encoding has to come before protection. The
            // copy consumes the encoded buffer.
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            buf = transformer.transform(new RawPacket(data)).getBuffer();
        }
        return buf;
    }
}
