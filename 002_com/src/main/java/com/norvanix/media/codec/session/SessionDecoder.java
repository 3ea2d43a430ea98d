package com.norvanix.media.codec.session;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.RawPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Turns each received datagram into an RtpPacket; with a transformer the datagram is unprotected
 * (SRTP) first, and one that does not authenticate is dropped.
 */
public class SessionDecoder extends OneToOneDecoder {

    private final MediaTransformer transformer;

    public SessionDecoder() {
        this(null);
    }

    public SessionDecoder(MediaTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        // Messages that are not buffers pass through unchanged.
        if (!(msg instanceof ChannelBuffer)) {
            return msg;
        }
        ChannelBuffer buf = (ChannelBuffer) msg;
        if (transformer != null) {
            // The readable bytes are copied into an array for RawPacket, which consumes the
            // buffer.
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            RawPacket clear = transformer.reverseTransform(new RawPacket(data));
            if (clear == null) {
                // For a null result, OneToOneDecoder sends nothing upstream, so the datagram is
                // dropped without notice.
                return null;
            }
            buf = clear.getBuffer();
        }
        RtpPacket packet = RtpPacket.parse(buf);
        // The arrival time is stamped after unprotecting and parsing, as wall-clock milliseconds.
        packet.setReceivedTime(System.currentTimeMillis());
        return packet;
    }
}
