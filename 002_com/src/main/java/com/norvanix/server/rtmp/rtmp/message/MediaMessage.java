/*
 * Base for audio and video messages whose body is an opaque byte array. Subclasses pick the
 * message type and channel. The constructors either copy a prefix of a caller's array or join
 * several arrays into one body.
 */
package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Audio or video message: the body is the FLV tag data as is.
 */
public abstract class MediaMessage extends RtmpMessage {

    private byte[] data = new byte[0];

    protected MediaMessage(MessageType type, int channelId) {
        super(type, channelId);
    }

    protected MediaMessage(MessageType type, int channelId, int time, byte[] data, int length) {
        super(type, channelId);
        getHeader().setTimestamp(time);
        // Only the first length bytes are copied, so the caller may reuse its buffer; a length
        // above data.length makes arraycopy throw.
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
    }

    /**
     * The parts are joined into one body, in order.
     */
    protected MediaMessage(MessageType type, int channelId, byte[][] parts) {
        super(type, channelId);
        // Two passes: the sizes are totalled first so the body is allocated once. For example,
        // parts of 2 and 3 bytes give a 5-byte body with the second part at offset 2.
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        data = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, data, pos, part.length);
            pos += part.length;
        }
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public ChannelBuffer encode() {
        // The buffer wraps the body array without copying it.
        return ChannelBuffers.wrappedBuffer(data);
    }

    @Override
    public void decode(ChannelBuffer body) {
        data = new byte[body.readableBytes()];
        body.readBytes(data);
    }
}
