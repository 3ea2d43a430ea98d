/*
 * String attribute for the info stat field, built from a string, UTF-8 bytes or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class InfoAttribute extends StringAttribute {

    public InfoAttribute(String value) {
        super(value);
    }

    public InfoAttribute(byte[] data) {
        setValue(new String(data, StandardCharsets.UTF_8));
    }

    public InfoAttribute(ChannelBuffer buf, int remainder) {
        super(buf, remainder);
    }

    /**
     * Type code 7 is the ordinal of info in StatField.
     */
    @Override
    public int getType() {
        return StatField.info.ordinal();
    }
}
