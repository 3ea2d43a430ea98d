/*
 * Short-valued attribute for the videoWidth stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.ShortAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class VideoWidthAttribute extends ShortAttribute {

    public VideoWidthAttribute(short value) {
        super(value);
    }

    public VideoWidthAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 13 is the position of videoWidth in StatField.
     */
    @Override
    public int getType() {
        return StatField.videoWidth.ordinal();
    }
    
}
