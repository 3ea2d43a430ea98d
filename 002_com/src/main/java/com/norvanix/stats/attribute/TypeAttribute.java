/*
 * String attribute for the type stat field, built from a string, UTF-8 bytes or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class TypeAttribute extends StringAttribute {

    public TypeAttribute(String value) {
        super(value);
    }

    public TypeAttribute(byte[] data) {
        setValue(new String(data, StandardCharsets.UTF_8));
    }

    public TypeAttribute(ChannelBuffer buf, int remainder) {
        super(buf, remainder);
    }

    /**
     * Type code 8 is the ordinal of type in StatField.
     */
    @Override
    public int getType() {
        return StatField.type.ordinal();
    }
}
