package com.norvanix.server.rtmfp.util;

/**
 * One-line description of a media payload for the logs: its size and first bytes.
 */
public final class PacketDump {

    private static final int PREVIEW_BYTES = 16;

    private PacketDump() {
    }

    public static String describe(byte[] payload) {
        if (payload == null) {
            return "null";
        }
        // At most 16 bytes in hex, with "..." when the payload is longer.
        return payload.length + " bytes " + HexUtil.toHex(payload, PREVIEW_BYTES);
    }
}
