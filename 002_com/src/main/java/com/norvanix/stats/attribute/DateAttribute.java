/*
 * Long-valued attribute for the date stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.LongAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class DateAttribute extends LongAttribute {

    public DateAttribute(long value) {
        super(value);
    }

    public DateAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 1 is the position of date in StatField.
     */
    @Override
    public int getType() {
        return StatField.date.ordinal();
    }
}
