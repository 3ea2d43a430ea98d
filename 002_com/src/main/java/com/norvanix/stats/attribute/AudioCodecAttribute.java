/*
 * String attribute for the audioCodec stat field, built from a string, from UTF-8 bytes, or from a
 * ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class AudioCodecAttribute extends StringAttribute {

    public AudioCodecAttribute(String value) {
        super(value);
    }

    public AudioCodecAttribute(byte[] data) {
        setValue(new String(data, StandardCharsets.UTF_8));
    }    

    public AudioCodecAttribute(ChannelBuffer buf, int remainder) {
        super(buf, remainder);
    }

    /**
     * Type code 12 is the position of audioCodec in StatField, so reordering that enum changes it.
     */
    @Override
    public int getType() {
        return StatField.audioCodec.ordinal();
    }
}
