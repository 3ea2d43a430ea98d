/*
 * Handshake packet, either built from a node id, hostname and signature or parsed from a buffer
 * whose type byte has already been read.
 */
package com.norvanix.packet.handshake;

import com.norvanix.packet.PacketType;

import org.jboss.netty.buffer.ChannelBuffer;

public class HandshakePacket extends BaseHandshakePacket {
    public HandshakePacket() {
        super(PacketType.HANDSHAKE);
    }

    /**
     * Adding the three attributes makes the length 3 plus each attribute's size, for example 17
     * for values of 2, 1 and 2 bytes.
     */
    public HandshakePacket(String nodeId, String hostname, byte[] signature) {
        this();
        addAttribute(new NodeIdAttribute(nodeId));
        addAttribute(new HostnameAttribute(hostname));
        addAttribute(new SignatureAttribute(signature));
    }

    public HandshakePacket(ChannelBuffer buffer) {
        super(PacketType.HANDSHAKE, buffer);
    }
}
