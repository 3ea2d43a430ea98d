package com.norvanix.packet;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * One attribute on the wire: a type byte, a two-byte length that counts the header itself, then
 * the value.
 */
public interface Attribute {
    /**
     * Attribute Length + Attribute Type bytes
     */
    int HEADER_LENGTH = 3;

    /**
     * @return Overall attribute length
     */
    int getLength();

    /**
     * Writes the header followed by the value; the length written must match getLength().
     */
    void write(ChannelBuffer buffer);

    /**
     * @return Enum index for attribute
     */
    int getType();
}
