/*
 * Fixed-size attribute carrying one 64-bit long: a type byte, a two-byte length of 11, then the
 * long.
 */
package com.norvanix.packet;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class LongAttribute implements Attribute {
    // header + value
    private final int LENGTH = HEADER_LENGTH + 8;
    private long value = 0;

    public LongAttribute() {
    }

    public LongAttribute(long value) {
        setValue(value);
    }

    /**
     * Reads exactly eight bytes, so the type and length must already have been consumed.
     */
    public LongAttribute(ChannelBuffer buffer) {
        setValue(buffer.readLong());
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public int getLength() {
        return LENGTH;
    }

    @Override
    public void write(ChannelBuffer buffer) {
        buffer.writeByte(getType());
        buffer.writeShort(LENGTH);
        buffer.writeLong(value);
    }
}
