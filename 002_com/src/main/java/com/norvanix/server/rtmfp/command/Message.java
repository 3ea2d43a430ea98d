package com.norvanix.server.rtmfp.command;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.command.exception.ParseException;
import com.norvanix.server.rtmfp.flow.FlowBuffer;
import com.norvanix.server.rtmfp.flow.FlowListener;
import com.norvanix.server.rtmfp.util.HexUtil;

/**
 * One whole message received on a flow, read from its type byte: AMF commands (0x14, and 0x11
 * with one byte more in front) and AMF data (0x0F) become {@link Amf0Command}, audio (0x08) and
 * video (0x09) carry a 4-byte time, raw messages are 0x04 (after 4 bytes) and 0x01, and no byte
 * at all is an {@link EmptyMessage}. The buffer is left at the start of the body.
 */
public class Message {

    public static final byte TYPE_AUDIO = FlowBuffer.TYPE_EIGHT;
    public static final byte TYPE_VIDEO = FlowBuffer.TYPE_NINE;

    private final byte type;
    private final int time;
    private final PacketBuffer data;

    protected Message(byte type, int time, PacketBuffer data) {
        this.type = type;
        this.time = time;
        this.data = data;
    }

    /**
     * The type byte is consumed before any length check, so after a ParseException the buffer has
     * already moved past it.
     */
    public static Message parse(PacketBuffer data) throws ParseException {
        if (data.remaining() == 0) {
            return new EmptyMessage(data);
        }
        byte type = data.readByte();
        switch (type) {
            // This case falls through into 0x14. After its extra byte it is read as an AMF command
            // and reported as type 0x14.
            case 0x11:
                skip(data, 1, type);
                // the AMF command header follows
            case FlowBuffer.TYPE_TWENTY:
                skip(data, 4, type);
                return new Amf0Command(FlowBuffer.TYPE_TWENTY, data, true);
            case FlowBuffer.TYPE_FIFTEEN:
                skip(data, 5, type);
                return new Amf0Command(FlowBuffer.TYPE_FIFTEEN, data, false);
            case TYPE_AUDIO:
            case TYPE_VIDEO:
                // This only checks the length. The next readInt consumes the 4 bytes as the time,
                // so the body starts after them.
                check(data, 4, type);
                return new Message(type, data.readInt(), data);
            case FlowBuffer.TYPE_FOUR:
                skip(data, 4, type);
                return new Message(type, 0, data);
            case FlowBuffer.TYPE_ONE:
                // There is no header here, so the body starts right after the type byte.
                return new Message(type, 0, data);
            default:
                throw new ParseException("Unknown message type " + HexUtil.formatByte(type));
        }
    }

    /**
     * This throws before anything is read, so a short message costs only the type byte already
     * consumed.
     */
    private static void check(PacketBuffer data, int count, byte type) throws ParseException {
        if (data.remaining() < count) {
            throw new ParseException("Message of type " + HexUtil.formatByte(type) + " too short: " + data.remaining());
        }
    }

    private static void skip(PacketBuffer data, int count, byte type) throws ParseException {
        check(data, count, type);
        data.skip(count);
    }

    /**
     * Hands the message to the listener: audio to onFragment, video to onMessageFragment, each
     * with its time, raw messages to onFlaggedData with their type.
     */
    public void accept(FlowListener listener) {
        // Every type other than audio and video, including 0x01 and 0x04, goes to onFlaggedData
        // with its type.
        if (type == TYPE_AUDIO) {
            listener.onFragment(time, data);
        } else if (type == TYPE_VIDEO) {
            listener.onMessageFragment(time, data);
        } else {
            listener.onFlaggedData(type, data);
        }
    }

    public byte getType() {
        return type;
    }

    public int getTime() {
        return time;
    }

    public PacketBuffer getData() {
        return data;
    }
}
