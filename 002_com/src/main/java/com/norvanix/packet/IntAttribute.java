/*
 * Fixed-size attribute carrying one 32-bit int: a type byte, a two-byte length of 7, then the int.
 */
package com.norvanix.packet;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class IntAttribute implements Attribute {
    // header + value
    private final int length = HEADER_LENGTH + 4;
    private int value = 0;

    public IntAttribute() {
    }

    public IntAttribute(int value) {
        setValue(value);
    }

    /**
     * Reads exactly four bytes, so the type and length must already have been consumed.
     */
    public IntAttribute(ChannelBuffer buffer) {
        setValue(buffer.readInt());
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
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
        buffer.writeInt(value);
    }
}
