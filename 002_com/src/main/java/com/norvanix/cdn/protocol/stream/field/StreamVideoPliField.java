package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.VideoPliAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link VideoPliAttribute}.
 */
public class StreamVideoPliField extends VideoPliAttribute {
    /**
     * The PLI count is a short, so values above 32767 cannot be given.
     */
    public StreamVideoPliField(short val) {
        super(val);
    }

    public StreamVideoPliField(ChannelBuffer buf) {
        super(buf);
    }
}
