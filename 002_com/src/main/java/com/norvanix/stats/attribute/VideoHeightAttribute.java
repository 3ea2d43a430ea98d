/*
 * Short-valued attribute for the videoHeight stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.ShortAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class VideoHeightAttribute extends ShortAttribute {

    public VideoHeightAttribute(short value) {
        super(value);
    }

    public VideoHeightAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 14 is the position of videoHeight in StatField.
     */
    @Override
    public int getType() {
        return StatField.videoHeight.ordinal();
    }
}
