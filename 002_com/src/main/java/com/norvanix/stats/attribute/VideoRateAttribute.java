/*
 * Int-valued attribute for the videoRate stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.IntAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class VideoRateAttribute extends IntAttribute {

    public VideoRateAttribute(int value) {
        super(value);
    }

    public VideoRateAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 17 is the position of videoRate in StatField.
     */
    @Override
    public int getType() {
        return StatField.videoRate.ordinal();
    }
}
