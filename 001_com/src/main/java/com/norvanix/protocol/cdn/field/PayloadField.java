package com.norvanix.protocol.cdn.field;

import com.norvanix.cdn.protocol.BytesField;

import com.norvanix.protocol.header.HeaderField;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Raw byte payload of a CDN event, holding whatever bytes the sender supplied.
 */
public class PayloadField extends BytesField {
    public PayloadField(byte[] val) {
        super(val);
    }

    public PayloadField(ChannelBuffer buf, int len) {
        super(buf, len);
    }

    @Override
    public int getFieldId() {
        // The wire code is the enum ordinal, so reordering HeaderField changes the protocol.
        return HeaderField.payload.ordinal();
    }
}
