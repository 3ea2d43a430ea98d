package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.StatusAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link StatusAttribute}.
 */
public class StreamStatusField extends StatusAttribute {
    public StreamStatusField(String val) {
        super(val);
    }

    /**
     * Read side: len bytes of text are taken from buf, as framed on the wire.
     */
    public StreamStatusField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
