/*
 * Netty FrameDecoder that turns each batch of readable bytes into one RtmfpMessage. The message
 * holds a SessionIdChunk built from a copy of the first 12 bytes and a PayloadChunk taken after
 * the reader is moved back to offset 4.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class RtmfpFrameDecoder extends FrameDecoder {
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        // All readable bytes are consumed here, so nothing is left in the Netty buffer for a later
        // call.
        int l = buffer.readableBytes();
        byte[] buff = new byte[l];
        buffer.readBytes(buff);
        PacketBuffer reader = new PacketBuffer(buff, buff.length);
        // Get session id
        int sessionId = 0;
        for (int i = 0; i < 3; i++) {
            sessionId ^= reader.readInt();
        }
        // Rewind to offset 4
        reader.setPosition(4);
        RtmfpMessage message = new RtmfpMessage(buff);
        // SessionIdChunk takes the first 12 bytes and unscrambles them itself when described.
        message.addChunk(new SessionIdChunk(0, Arrays.copyOf(buff, 12)));
        message.addChunk(new PayloadChunk(1, reader.toByteArray()));
        return message;

    }
}
