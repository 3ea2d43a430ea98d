package com.norvanix.cdn.protocol;

import com.norvanix.packet.IntAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Fixed-width int field; its type byte is the field code the subclass gives.
 */
public abstract class IntField extends IntAttribute {
    public IntField(int val) {
        super(val);
    }

    public IntField(ChannelBuffer buf) {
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
