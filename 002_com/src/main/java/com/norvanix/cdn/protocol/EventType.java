package com.norvanix.cdn.protocol;

import com.norvanix.packet.PacketType;

/**
 * Event types of the node-to-node statistics protocol. Each one is sent under the packet type of the
 * same name, so its wire code is that packet type's code.
 */
public enum EventType {
    HANDSHAKE, CONNECT, CONNECTION_STATUS_EVENT, STREAM, STREAM_STATUS_EVENT, CDN_EVENT;

    public PacketType getPacketType() {
        // valueOf throws IllegalArgumentException if PacketType has no constant of exactly this
        // name.
        return PacketType.valueOf(name());
    }
}
