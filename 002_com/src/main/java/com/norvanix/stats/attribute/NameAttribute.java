/*
 * String attribute for the name stat field, built from a string, UTF-8 bytes or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class NameAttribute extends StringAttribute {

    public NameAttribute(String value) {
        super(value);
    }

    public NameAttribute(byte[] data) {
        setValue(new String(data, StandardCharsets.UTF_8));
    }    

    public NameAttribute(ChannelBuffer buf, int remainder) {
        super(buf, remainder);
    }

    /**
     * Type code 3 is the ordinal of name in StatField.
     */
    @Override
    public int getType() {
        return StatField.name.ordinal();
    }
}
