package com.norvanix.cdn.protocol;

import com.norvanix.packet.LongAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Fixed-width long field; its type byte is the field code the subclass gives.
 */
public abstract class LongField extends LongAttribute {
    public LongField(long val) {
        super(val);
    }

    public LongField(ChannelBuffer buf) {
        super(buf);
    }

    public abstract int getFieldId();

    @Override
    public int getType() {
        // The wire type byte is what getFieldId returns, so each subclass's field code decides how
        // the value is read back.
        return getFieldId();
    }
}
