/*
 * Short-valued attribute for the videoNack stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.ShortAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class VideoNackAttribute extends ShortAttribute {

    public VideoNackAttribute(short value) {
        super(value);
    }

    public VideoNackAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 16 is the position of videoNack in StatField.
     */
    @Override
    public int getType() {
        return StatField.videoNack.ordinal();
    }
}
