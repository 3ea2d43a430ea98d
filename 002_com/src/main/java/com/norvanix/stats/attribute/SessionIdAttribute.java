/*
 * String attribute for the sessionId stat field, built from a string, UTF-8 bytes or a
 * ChannelBuffer.
 */
package com.norvanix.stats.attribute;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class SessionIdAttribute extends StringAttribute {

    public SessionIdAttribute(String data) {
        super(data);
    }
    
    public SessionIdAttribute(byte[] data) {
        setValue(new String(data, StandardCharsets.UTF_8));
    }    

    public SessionIdAttribute(ChannelBuffer buf, int remainder) {
        super(buf, remainder);
    }

    /**
     * Type code 0 is the first ordinal in StatField; inserting a field before sessionId changes
     * it.
     */
    @Override
    public int getType() {
        return StatField.sessionId.ordinal();
    }    
}
