/*
 * String attribute for the videoCodec stat field, built from a string, UTF-8 bytes or a
 * ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class VideoCodecAttribute extends StringAttribute {

    public VideoCodecAttribute(String value) {
        super(value);
    }

    public VideoCodecAttribute(byte[] data) {
        setValue(new String(data, StandardCharsets.UTF_8));
    }

    public VideoCodecAttribute(ChannelBuffer buf, int remainder) {
        super(buf, remainder);
    }

    /**
     * Type code 20 is the ordinal of videoCodec in StatField; reordering that enum changes it.
     */
    @Override
    public int getType() {
        return StatField.videoCodec.ordinal();
    }
}
