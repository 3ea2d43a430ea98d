package com.norvanix.cdn.protocol;

import com.norvanix.packet.BytesAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Raw bytes field; its type byte is the field code the subclass gives.
 */
public abstract class BytesField extends BytesAttribute {
    public BytesField(byte[] val) {
        super(val);
    }

    public BytesField(ChannelBuffer buf, int len) {
        super(buf, len);
    }

    public abstract int getFieldId();

    @Override
    public int getType() {
        // The wire type byte is what getFieldId returns, so each subclass's field code decides how
        // the bytes are read back.
        return getFieldId();
    }
}
