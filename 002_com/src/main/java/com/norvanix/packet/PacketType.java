/*
 * Packet kinds whose ordinal is the type byte on the wire, so their order fixes the protocol.
 */
package com.norvanix.packet;

public enum PacketType {
    HANDSHAKE, CONNECT, CONNECTION_STATUS_EVENT, STREAM, STREAM_STATUS_EVENT, CDN_EVENT;

    /**
     * Returns null for any index outside 0 to 5.
     */
    static PacketType fromIndex(int index) {
        if (index >= 0 && values().length > index) {
            return values()[index];
        }
        return null;
    }
}
