/*
 * Fixed-size attribute carrying one 16-bit short: a type byte, a two-byte length of 5, then the
 * value.
 */
package com.norvanix.packet;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class ShortAttribute implements Attribute {
    // header + value
    private final int length = HEADER_LENGTH + 2;
    private short value = 0;

    public ShortAttribute() {
    }

    public ShortAttribute(short value) {
        setValue(value);
    }

    /**
     * Reads two bytes as a signed short, so wire values above 32767 come back negative.
     */
    public ShortAttribute(ChannelBuffer buffer) {
        setValue(buffer.readShort());
    }

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void write(ChannelBuffer buffer) {
        buffer.writeByte(getType());
        buffer.writeShort(length);
        buffer.writeShort(value);
    }
}
