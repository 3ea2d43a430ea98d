/*
 * Short-valued attribute for the videoPLI stat field, built from a value or a ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.ShortAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class VideoPliAttribute extends ShortAttribute {

    public VideoPliAttribute(short value) {
        super(value);
    }

    public VideoPliAttribute(ChannelBuffer buf) {
        super(buf);
    }

    /**
     * Type code 15 is the position of videoPLI in StatField.
     */
    @Override
    public int getType() {
        return StatField.videoPLI.ordinal();
    }
}
