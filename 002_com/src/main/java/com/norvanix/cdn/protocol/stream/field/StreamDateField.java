package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.DateAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link DateAttribute}.
 */
public class StreamDateField extends DateAttribute {
    public StreamDateField(long val) {
        super(val);
    }

    /**
     * Read side: no length argument, because the long value has a fixed width.
     */
    public StreamDateField(ChannelBuffer buf) {
        super(buf);
    }
}
