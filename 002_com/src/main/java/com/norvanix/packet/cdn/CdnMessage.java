/*
 * Holds CDN packets whose attributes are header fields identified by a HeaderField index. The
 * buffer constructor walks the attribute list after the type byte and adds each known field with
 * addAttribute. The packet length is therefore rebuilt from the parsed attributes, not copied from
 * the wire; skipped attributes do not count toward it.
 */
package com.norvanix.packet.cdn;

import com.norvanix.packet.Attribute;
import com.norvanix.packet.AbstractPacket;
import com.norvanix.packet.PacketType;
import com.norvanix.protocol.header.HeaderDateField;
import com.norvanix.protocol.header.HeaderDstNodeIdField;
import com.norvanix.protocol.header.HeaderField;
import com.norvanix.protocol.header.HeaderMessageNameField;
import com.norvanix.protocol.header.HeaderPayloadField;
import com.norvanix.protocol.header.HeaderSrcNodeIdField;
import com.norvanix.protocol.header.HeaderTimestampField;

import org.jboss.netty.buffer.ChannelBuffer;

public class CdnMessage extends AbstractPacket<Attribute> {
    public CdnMessage(PacketType packetType) {
        super(packetType);
    }

    public CdnMessage(PacketType packetType, ChannelBuffer buffer) {
        super(packetType);

        // decode has already read the type byte, so these two bytes are the declared total length.
        int packetLength = buffer.readUnsignedShort();

        // exclude header length (type and length)
        packetLength -= AbstractPacket.HEADER_LENGTH;

        // Stops when the declared length is used up or the buffer is empty. For example, a
        // declared 10 leaves 7 after the header, and one 7-byte attribute brings it to 0.
        while (packetLength > 0 && buffer.readableBytes() > 0) {
            short typeIndex = buffer.readUnsignedByte();

            int attributeLength = buffer.readUnsignedShort();
            // An attribute shorter than its own 3-byte header would give a negative content size,
            // so parsing ends here. HEADER_LENGTH is the packet constant, which also equals 3.
            if (attributeLength < HEADER_LENGTH) {
                break;
            }
            packetLength -= attributeLength;

            HeaderField attributeType = HeaderField.fromIndex(typeIndex);
            // From here attributeLength is the content size only, which both the skips and the
            // variable-size fields rely on.
            attributeLength -= HEADER_LENGTH;

            if (attributeType == null) {
                buffer.skipBytes(attributeLength);
                continue;
            }

            switch (attributeType) {
                // date and ts get no length, so their own constructors decide how many bytes they
                // read.
                case date:
                    addAttribute(new HeaderDateField(buffer));
                    break;
                case ts:
                    addAttribute(new HeaderTimestampField(buffer));
                    break;
                case payload:
                    addAttribute(new HeaderPayloadField(buffer, attributeLength));
                    break;
                case srcNodeId:
                    addAttribute(new HeaderSrcNodeIdField(buffer, attributeLength));
                    break;
                case dstNodeId:
                    addAttribute(new HeaderDstNodeIdField(buffer, attributeLength));
                    break;
                case messageName:
                    addAttribute(new HeaderMessageNameField(buffer, attributeLength));
                    break;
                default:
                    buffer.skipBytes(attributeLength);
            }
        }
    }
}
