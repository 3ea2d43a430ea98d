/*
 * Flagged byte attribute holding a peer SDP for the sdp stat field, where the flag tells an offer
 * from an answer.
 */
package com.norvanix.stats.attribute;

import com.norvanix.packet.FlaggedBytesAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class SdpAttribute extends FlaggedBytesAttribute {

    /**
     * SDP offer flag
     */
    public static final short SDP_OFFER = 0;
    /**
     * SDP answer flag
     */
    public static final short SDP_ANSWER = 1;

    public SdpAttribute(byte[] value) {
        super(value);
    }
    
    public SdpAttribute(byte[] value, short flag) {
        super(value, flag);
    }    

    public SdpAttribute(ChannelBuffer buffer, int length) {
        super(buffer, length);
    }            
    
    /**
     * Type code 21 is the last StatField ordinal, so fields appended after sdp leave it unchanged.
     */
    @Override
    public int getType() {
        return StatField.sdp.ordinal();
    }
}
