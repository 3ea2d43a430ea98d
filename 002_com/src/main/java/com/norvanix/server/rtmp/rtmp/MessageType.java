package com.norvanix.server.rtmp.rtmp;

/**
 * RTMP message type ids as they go on the wire in the chunk message header.
 */
public enum MessageType {
    CHUNK_SIZE(1),
    ABORT(2),
    BYTES_READ(3),
    CONTROL(4),
    WINDOW_ACK_SIZE(5),
    SET_PEER_BW(6),
    AUDIO(8),
    VIDEO(9),
    METADATA_AMF3(15),
    SHARED_OBJECT_AMF3(16),
    COMMAND_AMF3(17),
    METADATA_AMF0(18),
    SHARED_OBJECT_AMF0(19),
    COMMAND_AMF0(20),
    AGGREGATE(22),
    /**
     * Stands for any id that is not listed. Its -1 never matches a wire id, since the decoder
     * reads ids as unsigned bytes.
     */
    UNKNOWN(-1);

    private final int id;

    MessageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static MessageType valueOf(int id) {
        // A linear search over all constants, with UNKNOWN as the fallback.
        for (MessageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
