/*
 * Short-valued attribute for the audioLost stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.ShortAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class AudioLostAttribute extends ShortAttribute {

    public AudioLostAttribute(short value) {
        super(value);
    }

    public AudioLostAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 10 is the position of audioLost in StatField.
     */
    @Override
    public int getType() {
        return StatField.audioLost.ordinal();
    }
}
