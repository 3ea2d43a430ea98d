package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class RtmfpFrameDecoder extends FrameDecoder {
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        // Takes every readable byte as one frame, because each datagram is one packet.
        int l = buffer.readableBytes();
        byte[] buff = new byte[l];
        buffer.readBytes(buff);
        PacketBuffer reader = new PacketBuffer(buff, buff.length);
        // Get session id
        int sessionId = 0;
        // The id is the XOR of the first three ints, so the frame needs at least 12 bytes.
        for (int i = 0; i < 3; i++) {
            sessionId ^= reader.readInt();
        }
        // Rewind to offset 4
        reader.setPosition(4);
        RtmfpMessage message = new RtmfpMessage(buff);
        // Puts an int here, but SessionIdChunk.describe casts its value to byte[], so describing
        // this message fails.
        message.addChunk(new SessionIdChunk(0, sessionId));
        message.addChunk(new PayloadChunk(1, reader.toByteArray()));
        return message;

    }
}
