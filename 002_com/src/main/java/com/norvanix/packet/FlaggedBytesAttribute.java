/*
 * Attribute that carries a one-byte flag and then a byte array, after the usual type byte and
 * two-byte length.
 */
package com.norvanix.packet;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class FlaggedBytesAttribute implements Attribute {
    private static final byte[] EMPTY = new byte[0];

    private static final int FLAG_SIZE = 1;

    private int length = HEADER_LENGTH + FLAG_SIZE;
    private short flag = 0;
    private byte[] value;

    public FlaggedBytesAttribute() {
        this.value = EMPTY;
    }

    public FlaggedBytesAttribute(byte[] value) {
        setValue(value);
    }

    public FlaggedBytesAttribute(byte[] value, short flag) {
        setValue(value);
        setFlag(flag);
    }

    /**
     * Here length counts the flag plus the bytes, so a content length of 5 reads one flag byte and
     * a 4-byte array; a length of 0 gives a negative array size, which Java rejects with an
     * exception.
     */
    public FlaggedBytesAttribute(ChannelBuffer buffer, int length) {
        setFlag(buffer.readUnsignedByte());
        byte[] value = new byte[length - FLAG_SIZE];
        buffer.readBytes(value);
        setValue(value);
    }

    public short getFlag() {
        return flag;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * The total is the 3 header bytes, 1 flag byte and the array, so setFlag never needs to change
     * it.
     */
    public void setValue(byte[] value) {
        this.value = value;
        this.length = HEADER_LENGTH + FLAG_SIZE + value.length;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void write(ChannelBuffer buffer) {
        buffer.writeByte(getType());
        buffer.writeShort(length);
        // writeByte keeps the low 8 bits of the flag, which the buffer constructor reads back as
        // an unsigned byte.
        buffer.writeByte(flag);
        buffer.writeBytes(value);
    }
}
