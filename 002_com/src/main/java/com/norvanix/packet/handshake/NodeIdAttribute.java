/*
 * String attribute tagged with the node id type index, built from text, UTF-8 bytes or a buffer.
 */
package com.norvanix.packet.handshake;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;

import com.norvanix.packet.StringAttribute;

public class NodeIdAttribute extends StringAttribute {
    public NodeIdAttribute(String nodeId) {
        super(nodeId);
    }

    public NodeIdAttribute(byte[] nodeIdBytes) {
        // Decodes the bytes as UTF-8, and setValue recomputes the length from the re-encoded
        // string.
        setValue(new String(nodeIdBytes, StandardCharsets.UTF_8));
    }

    public NodeIdAttribute(ChannelBuffer buffer, int length) {
        super(buffer, length);
    }

    @Override
    public int getType() {
        // This ordinal is the type byte written before the node id.
        return HandshakeAttributeType.nodeId.ordinal();
    }
}
