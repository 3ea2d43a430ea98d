package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Message of a type this server does not read (AMF3, shared objects, aggregate); the body is kept
 * as raw bytes.
 */
public class UnknownMessage extends RtmpMessage {

    private byte[] body = new byte[0];

    public UnknownMessage(int typeId, int channelId) {
        super(MessageType.valueOf(typeId), channelId);
        // Keeps the raw wire id, so encode sends the same type id back even when the type maps to
        // UNKNOWN.
        getHeader().setTypeId(typeId);
    }

    @Override
    public ChannelBuffer encode() {
        // The body goes out as exactly the bytes that were read.
        return ChannelBuffers.wrappedBuffer(body);
    }

    @Override
    public void decode(ChannelBuffer in) {
        body = new byte[in.readableBytes()];
        in.readBytes(body);
    }
}
