/*
 * String attribute for the mediaSessionId stat field, built from a string, UTF-8 bytes or a
 * ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class MediaSessionIdAttribute extends StringAttribute {

    public MediaSessionIdAttribute(String data) {
        super(data);
    }
    
    public MediaSessionIdAttribute(byte[] data) {
        setValue(new String(data, StandardCharsets.UTF_8));
    }

    public MediaSessionIdAttribute(ChannelBuffer buf, int remainder) {
        super(buf, remainder);
    }

    /**
     * Type code 4 is the ordinal of mediaSessionId in StatField; reordering that enum changes it.
     */
    @Override
    public int getType() {
        return StatField.mediaSessionId.ordinal();
    }    
}
