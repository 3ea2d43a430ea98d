/*
 * Holds handshake packets whose attributes are the node id, hostname and signature, indexed by
 * HandshakeAttributeType. The buffer constructor reads the declared length and then, for each
 * attribute, its type byte, length and content. Recognised attributes are added with addAttribute
 * and unknown ones are skipped.
 */
package com.norvanix.packet.handshake;

import com.norvanix.packet.Attribute;
import com.norvanix.packet.AbstractPacket;
import com.norvanix.packet.PacketType;

import org.jboss.netty.buffer.ChannelBuffer;

public class BaseHandshakePacket extends AbstractPacket<Attribute> {
    public BaseHandshakePacket(PacketType packetType) {
        super(packetType);
    }

    public BaseHandshakePacket(PacketType packetType, ChannelBuffer buffer) {
        super(packetType);

        // decode has already read the type byte, so these two bytes are the declared total length.
        int packetLength = buffer.readUnsignedShort();

        // exclude header length (type and length)
        packetLength -= AbstractPacket.HEADER_LENGTH;

        // Continues while declared bytes remain and the buffer has data; a declared length of 3
        // means the packet has no attributes.
        while (packetLength > 0 && buffer.readableBytes() > 0) {

            short typeIndex = buffer.readUnsignedByte();

            int attributeLength = buffer.readUnsignedShort();
            // If an attribute claims fewer than its 3 header bytes, parsing stops rather than
            // skipping a negative count.
            if (attributeLength < HEADER_LENGTH) {
                break;
            }
            packetLength -= attributeLength;

            HandshakeAttributeType attributeType = HandshakeAttributeType.fromIndex(typeIndex);

            attributeLength -= HEADER_LENGTH;

            // Unknown indexes are skipped by their content length so that later attributes stay
            // aligned.
            if (attributeType == null) {
                buffer.skipBytes(attributeLength);
                continue;
            }

            switch (attributeType) {
                case nodeId:
                    addAttribute(new NodeIdAttribute(buffer, attributeLength));
                    break;
                case hostname:
                    addAttribute(new HostnameAttribute(buffer, attributeLength));
                    break;
                case signature:
                    addAttribute(new SignatureAttribute(buffer, attributeLength));
                    break;

                default:
                    buffer.skipBytes(attributeLength);
            }
        }
    }
}
