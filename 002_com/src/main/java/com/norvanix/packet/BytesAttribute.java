/*
 * Attribute that carries a raw byte array after its type byte and two-byte length; subclasses
 * supply only getType.
 */
package com.norvanix.packet;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class BytesAttribute implements Attribute {
    private static final byte[] EMPTY = new byte[0];

    private int length = HEADER_LENGTH;
    private byte[] value;

    public BytesAttribute() {
        this.value = EMPTY;
    }

    public BytesAttribute(byte[] value) {
        setValue(value);
    }

    /**
     * length is the content size with the 3-byte header already removed, and exactly that many
     * bytes are read.
     */
    public BytesAttribute(ChannelBuffer buffer, int length) {
        byte[] value = new byte[length];
        buffer.readBytes(value);
        setValue(value);
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Keeps length in step with the array, so 32 bytes give 35; a null array throws when its
     * length is taken.
     */
    public void setValue(byte[] value) {
        this.value = value;
        this.length = HEADER_LENGTH + value.length;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void write(ChannelBuffer buffer) {
        buffer.writeByte(getType());
        buffer.writeShort(length);
        buffer.writeBytes(value);
    }
}
