/*
 * String attribute for the mediaProvider stat field, built from a string, UTF-8 bytes or a
 * ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class MediaProviderAttribute extends StringAttribute {    
    
    public MediaProviderAttribute(String value) {
        super(value);
    }      
    
    public MediaProviderAttribute(byte[] data) {
        setValue(new String(data, StandardCharsets.UTF_8));
    }
    
    public MediaProviderAttribute(ChannelBuffer buf, int remainder) {
        super(buf, remainder);
    }

    /**
     * Type code 2 is the ordinal of mediaProvider in StatField; reordering that enum changes it.
     */
    @Override
    public int getType() {
        return StatField.mediaProvider.ordinal();
    }
            
}
