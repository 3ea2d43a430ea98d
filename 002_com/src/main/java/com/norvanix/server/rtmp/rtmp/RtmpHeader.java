package com.norvanix.server.rtmp.rtmp;

/**
 * Header of one RTMP message: chunk stream (channel) id, timestamp in ms, body size, type and
 * message stream id.
 */
public class RtmpHeader {

    private int channelId;
    private int timestamp;
    private int size;
    private MessageType type;
    private int typeId;
    private int streamId;

    /**
     * typeId starts as the type's id; setTypeId can later replace both.
     */
    public RtmpHeader(MessageType type, int channelId) {
        this.type = type;
        this.typeId = type.getId();
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Treated as an unsigned 32-bit millisecond value when encoded.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getSize() {
        return size;
    }

    /**
     * The encoder overwrites this with the body length on every write.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public MessageType getType() {
        return type;
    }

    /**
     * Wire id of the type; it differs from getType().getId() only for UNKNOWN types.
     */
    public int getTypeId() {
        return typeId;
    }

    /**
     * Also resets type from the id, so the two never disagree.
     */
    public void setTypeId(int typeId) {
        this.typeId = typeId;
        this.type = MessageType.valueOf(typeId);
    }

    public int getStreamId() {
        return streamId;
    }

    /**
     * Written little-endian in full headers; it is zero unless set.
     */
    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    @Override
    public String toString() {
        return "[" + type + " channel=" + channelId + " stream=" + streamId + " time=" + timestamp + " size=" + size + "]";
    }
}
