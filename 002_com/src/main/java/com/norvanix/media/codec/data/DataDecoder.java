package com.norvanix.media.codec.data;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.RawPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Turns each received datagram into an RtcpCompound; with a transformer the datagram is
 * unprotected (SRTCP) first, and one that does not authenticate is dropped.
 */
public class DataDecoder extends OneToOneDecoder {

    private final MediaTransformer transformer;

    public DataDecoder() {
        this(null);
    }

    public DataDecoder(MediaTransformer transformer) {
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
        // Without a transformer, the buffer is decoded as it arrived.
        return RtcpCompound.decode(buf);
    }
}
