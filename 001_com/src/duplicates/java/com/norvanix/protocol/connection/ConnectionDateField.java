/*
 * Binds a long value to the connection date field code, which is taken from the
 * ConnectionFieldId.date ordinal, for both encoding and decoding.
 */
package com.norvanix.protocol.connection;

import com.norvanix.cdn.protocol.LongField;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionDateField extends LongField {
    public ConnectionDateField(long val) {
        super(val);
    }

    public ConnectionDateField(ChannelBuffer buf) {
        super(buf);
    }

    @Override
    public int getFieldId() {
        return ConnectionFieldId.date.ordinal();
    }
}
