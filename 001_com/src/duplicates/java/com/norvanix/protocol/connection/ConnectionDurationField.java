/*
 * Binds an int value to the connection duration field code, the ConnectionFieldId.duration
 * ordinal, and the buffer constructor reads the value through IntField.
 */
package com.norvanix.protocol.connection;

import com.norvanix.cdn.protocol.IntField;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionDurationField extends IntField {
    public ConnectionDurationField(int val) {
        super(val);
    }

    public ConnectionDurationField(ChannelBuffer buf) {
        super(buf);
    }

    @Override
    public int getFieldId() {
        return ConnectionFieldId.duration.ordinal();
    }
}
