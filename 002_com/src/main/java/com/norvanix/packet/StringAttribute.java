/*
 * Text attribute that stores the string as UTF-8 bytes after the type byte and two-byte length.
 */
package com.norvanix.packet;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class StringAttribute implements Attribute {
    private int length = HEADER_LENGTH;
    private String value = "";

    public StringAttribute() {
    }

    public StringAttribute(String value) {
        setValue(value);
    }

    /**
     * length is a count of bytes, not characters, and the bytes are decoded as UTF-8.
     */
    public StringAttribute(ChannelBuffer buffer, int length) {
        byte[] value = new byte[length];
        buffer.readBytes(value);
        setValue(new String(value, StandardCharsets.UTF_8));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        // Counts encoded bytes, so the single character "é" adds 2 and the total becomes 5; a null
        // value throws here.
        this.length = HEADER_LENGTH + value.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void write(ChannelBuffer buffer) {
        buffer.writeByte(getType());
        buffer.writeShort(length);
        // The string is encoded again on each write, and the byte count matches the length
        // computed in setValue.
        buffer.writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }
}
