package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Protocol control messages with one 32-bit value: Abort (chunk stream id), Acknowledgement
 * (bytes read), Window Acknowledgement Size, and Set Peer Bandwidth (window size plus a limit
 * type byte).
 */
public class ProtocolMessage extends RtmpMessage {

    public static final int LIMIT_DYNAMIC = 2;

    private int value;
    /**
     * Written only for Set Peer Bandwidth; other types ignore it.
     */
    private int limitType = LIMIT_DYNAMIC;

    public ProtocolMessage(MessageType type) {
        super(type, CHANNEL_CONTROL);
    }

    public ProtocolMessage(MessageType type, int value) {
        this(type);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getLimitType() {
        return limitType;
    }

    @Override
    public ChannelBuffer encode() {
        boolean peerBw = getMessageType() == MessageType.SET_PEER_BW;
        // Set Peer Bandwidth carries 5 bytes; the other types carry 4.
        ChannelBuffer out = ChannelBuffers.buffer(peerBw ? 5 : 4);
        out.writeInt(value);
        if (peerBw) {
            out.writeByte(limitType);
        }
        return out;
    }

    @Override
    public void decode(ChannelBuffer body) {
        value = body.readInt();
        // The limit byte is read only when present; otherwise the earlier value stays.
        if (body.readable()) {
            limitType = body.readUnsignedByte();
        }
    }
}
