/*
 * Short-valued attribute for the subscribers stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.ShortAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class SubscribersAttribute extends ShortAttribute {

    public SubscribersAttribute(short value) {
        super(value);
    }

    public SubscribersAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 9 is the position of subscribers in StatField.
     */
    @Override
    public int getType() {
        return StatField.subscribers.ordinal();
    }
}
