/*
 * Short-valued attribute for the videoBframes stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.ShortAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class VideoBframesAttribute extends ShortAttribute {

    public VideoBframesAttribute(short value) {
        super(value);
    }

    public VideoBframesAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 19 is the position of videoBframes in StatField.
     */
    @Override
    public int getType() {
        return StatField.videoBframes.ordinal();
    }
}
