package com.norvanix.protocol.cdn.field;

import com.norvanix.cdn.protocol.StringField;

import com.norvanix.protocol.header.HeaderField;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Id of the node a CDN event came from, stored as a string field.
 */
public class SrcNodeIdField extends StringField {
    public SrcNodeIdField(String val) {
        super(val);
    }

    public SrcNodeIdField(ChannelBuffer buf, int len) {
        super(buf, len);
    }

    @Override
    public int getFieldId() {
        // The enum ordinal is the wire code, so HeaderField order must stay fixed.
        return HeaderField.srcNodeId.ordinal();
    }
}
