/*
 * Short-valued attribute for the videoFPS stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.ShortAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class VideoFpsAttribute extends ShortAttribute {

    public VideoFpsAttribute(short value) {
        super(value);
    }

    public VideoFpsAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 18 is the position of videoFPS in StatField.
     */
    @Override
    public int getType() {
        return StatField.videoFPS.ordinal();
    }
}
