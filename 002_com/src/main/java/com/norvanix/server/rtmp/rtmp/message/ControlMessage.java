/*
 * Encodes a User Control event as a 16-bit type followed by as many 32-bit values as it holds;
 * decode infers the value count from the bytes left after the type.
 */
package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * User Control message: a 16-bit event type followed by its 32-bit values.
 */
public class ControlMessage extends RtmpMessage {

    public static final int STREAM_BEGIN = 0;
    public static final int STREAM_EOF = 1;
    public static final int SET_BUFFER_LENGTH = 3;
    public static final int STREAM_IS_RECORDED = 4;
    public static final int PING_REQUEST = 6;
    public static final int PING_RESPONSE = 7;

    private int eventType;
    private int[] values;

    public ControlMessage() {
        super(MessageType.CONTROL, CHANNEL_CONTROL);
        // Starts empty, so encode on a fresh message writes only the two type bytes.
        values = new int[0];
    }

    public ControlMessage(int eventType, int... values) {
        super(MessageType.CONTROL, CHANNEL_CONTROL);
        this.eventType = eventType;
        this.values = values;
    }

    public int getEventType() {
        return eventType;
    }

    public int[] getValues() {
        return values;
    }

    @Override
    public ChannelBuffer encode() {
        // The buffer is sized exactly: two bytes of type plus four per value, so a ping carrying
        // one timestamp takes six bytes.
        ChannelBuffer out = ChannelBuffers.buffer(2 + 4 * values.length);
        out.writeShort(eventType);
        for (int value : values) {
            out.writeInt(value);
        }
        return out;
    }

    @Override
    public void decode(ChannelBuffer body) {
        eventType = body.readUnsignedShort();
        // Only whole 4-byte groups are read: six bytes after the type give one value, and the two
        // bytes left over stay unread.
        values = new int[body.readableBytes() / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = body.readInt();
        }
    }
}
