package com.norvanix.cdn.protocol;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * UTF-8 text field; its type byte is the field code the subclass gives.
 */
public abstract class StringField extends StringAttribute {
    public StringField(String val) {
        super(val);
    }

    public StringField(ChannelBuffer buf, int len) {
        super(buf, len);
    }

    public abstract int getFieldId();

    @Override
    public int getType() {
        // The wire type byte is what getFieldId returns, so each subclass's field code decides how
        // the text is read back.
        return getFieldId();
    }
}
