/*
 * Int-valued attribute for the audioRate stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.IntAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class AudioRateAttribute extends IntAttribute {

    public AudioRateAttribute(int value) {
        super(value);
    }

    public AudioRateAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 11 is the position of audioRate in StatField.
     */
    @Override
    public int getType() {
        return StatField.audioRate.ordinal();
    }
}
