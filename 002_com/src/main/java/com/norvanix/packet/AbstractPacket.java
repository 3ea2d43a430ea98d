/*
 * Builds and parses binary packets made of one type byte, a two-byte total length and a set of
 * type-length-value attributes. Subclasses add attributes with addAttribute, which keeps the
 * running length up to date. toBuffer and writeTo then write the header and each attribute's own
 * encoding. decode reads the type byte and hands the rest of the buffer to the matching subclass
 * constructor.
 */
package com.norvanix.packet;

import com.norvanix.packet.cdn.CdnEventPacket;
import com.norvanix.protocol.connection.ConnectMessage;
import com.norvanix.protocol.connection.ConnectionStatusMessage;
import com.norvanix.packet.handshake.HandshakePacket;
import com.norvanix.protocol.stream.StreamMessage;
import com.norvanix.protocol.stream.StreamStatusMessage;

import java.util.HashSet;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPacket<T extends Attribute> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractPacket.class);

    public static final int HEADER_LENGTH = 3;

    private final PacketType type;

    /**
     * Overall packet length: type byte, two length bytes and attributes
     */
    protected int length;

    private final Set<T> attributes;

    public AbstractPacket(PacketType type) {
        this.type = type;
        this.length = HEADER_LENGTH;
        this.attributes = new HashSet<>();
    }

    /**
     * Adds the attribute's full encoded size to the packet length, so set the attribute's value
     * before adding it: a later setValue changes the attribute's length but not this total.
     */
    public void addAttribute(T attribute) {
        length += attribute.getLength();
        attributes.add(attribute);
    }

    /**
     * Only the type byte is read here, so on an unknown index the method returns null and the rest
     * of the packet stays unread.
     */
    public static AbstractPacket<?> decode(ChannelBuffer buffer) {
        short typeIndex = buffer.readUnsignedByte();

        PacketType type = PacketType.fromIndex(typeIndex);
        if (type == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to decode packet with type " + typeIndex);
            }
            return null;
        }

        switch (type) {
            case HANDSHAKE:
                return new HandshakePacket(buffer);
            case CONNECT:
                return new ConnectMessage(buffer);
            case CONNECTION_STATUS_EVENT:
                return new ConnectionStatusMessage(buffer);
            case STREAM:
                return new StreamMessage(buffer);
            case STREAM_STATUS_EVENT:
                return new StreamStatusMessage(buffer);
            case CDN_EVENT:
                return new CdnEventPacket(buffer);
            default:
                return null;
        }
    }

    public ChannelBuffer toBuffer() {
        // The buffer is sized to exactly length bytes. For example, a handshake with a 2-byte node
        // id, 1-byte hostname and 2-byte signature gives 3+5+4+5 = 17.
        ChannelBuffer buffer = ChannelBuffers.buffer(length);
        writeTo(buffer);
        return buffer;
    }

    public void writeTo(ChannelBuffer buffer) {
        // The wire type is the enum ordinal, and writeShort keeps the low 16 bits of length, which
        // the parsers read back as unsigned.
        buffer.writeByte(type.ordinal());
        buffer.writeShort(length);

        // Attributes go out in HashSet iteration order, which is not defined, so readers match
        // attributes by type byte rather than by position.
        for (Attribute attribute : attributes) {
            attribute.write(buffer);
        }
    }

    public PacketType getType() {
        return type;
    }

    public Set<T> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "AbstractPacket{" +
                "type=" + type +
                ", length=" + length +
                ", attributes=" + attributes +
                '}';
    }
}
