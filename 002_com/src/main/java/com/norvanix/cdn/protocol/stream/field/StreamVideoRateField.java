package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.VideoRateAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link VideoRateAttribute}.
 */
public class StreamVideoRateField extends VideoRateAttribute {
    /**
     * Read side: no length argument, because the int value has a fixed width.
     */
    public StreamVideoRateField(int val) {
        super(val);
    }

    public StreamVideoRateField(ChannelBuffer buf) {
        super(buf);
    }
}
