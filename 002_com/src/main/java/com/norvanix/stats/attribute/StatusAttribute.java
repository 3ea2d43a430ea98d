/*
 * String attribute for the status stat field, built from a string, UTF-8 bytes or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class StatusAttribute extends StringAttribute {

    public StatusAttribute(String value) {
        super(value);
    }

    public StatusAttribute(byte[] data) {
        setValue(new String(data, StandardCharsets.UTF_8));
    }

    public StatusAttribute(ChannelBuffer buf, int remainder) {
        super(buf, remainder);
    }

    /**
     * Type code 6 is the ordinal of status in StatField.
     */
    @Override
    public int getType() {
        return StatField.status.ordinal();
    }
}
