/*
 * Int-valued attribute for the duration stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.IntAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class DurationAttribute extends IntAttribute {

    public DurationAttribute(int value) {
        super(value);
    }

    public DurationAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 5 is the position of duration in StatField.
     */
    @Override
    public int getType() {
        return StatField.duration.ordinal();
    }
}
