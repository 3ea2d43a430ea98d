package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.VideoBframesAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link VideoBframesAttribute}.
 */
public class StreamVideoBframesField extends VideoBframesAttribute {
    /**
     * The value is a short, so values above 32767 cannot be given.
     */
    public StreamVideoBframesField(short val) {
        super(val);
    }

    public StreamVideoBframesField(ChannelBuffer buf) {
        super(buf);
    }
}
