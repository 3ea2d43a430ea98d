package com.norvanix.media.codec.session;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.RawPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Writes each RtpPacket as one datagram, protected (SRTP) when a transformer is set. Other
 * messages pass unchanged.
 */
public class SessionEncoder extends OneToOneEncoder {

    private final MediaTransformer transformer;

    public SessionEncoder() {
        this(null);
    }

    public SessionEncoder(MediaTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        // Anything but an RtpPacket passes through unchanged.
        if (!(msg instanceof RtpPacket)) {
            return msg;
        }
        ChannelBuffer buf = ((RtpPacket) msg).serialize();
        if (transformer != null) {
            // SRTP protects the serialized bytes, so serialization comes first. The copy consumes
            // that buffer.
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            buf = transformer.transform(new RawPacket(data)).getBuffer();
        }
        return buf;
    }
}
