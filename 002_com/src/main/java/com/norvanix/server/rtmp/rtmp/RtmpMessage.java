package com.norvanix.server.rtmp.rtmp;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * One RTMP message: a header and a body that the message writes and reads itself.
 */
public abstract class RtmpMessage {

    /**
     * The chunk stream id each kind of message is sent on.
     */
    public static final int CHANNEL_CONTROL = 2;
    public static final int CHANNEL_COMMAND = 3;
    public static final int CHANNEL_AUDIO = 4;
    public static final int CHANNEL_DATA = 5;
    public static final int CHANNEL_VIDEO = 6;

    /**
     * Created with the message and never replaced; the encoder fills in its size field.
     */
    private final RtmpHeader header;

    protected RtmpMessage(MessageType type, int channelId) {
        this.header = new RtmpHeader(type, channelId);
    }

    public RtmpHeader getHeader() {
        return header;
    }

    public MessageType getMessageType() {
        return header.getType();
    }

    /**
     * @return the message body, without any chunk header
     */
    public abstract ChannelBuffer encode();

    /**
     * Reads the message body.
     */
    public abstract void decode(ChannelBuffer body);

    @Override
    public String toString() {
        return getClass().getSimpleName() + header;
    }
}
