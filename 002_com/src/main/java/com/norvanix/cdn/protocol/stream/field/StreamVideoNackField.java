package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.VideoNackAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link VideoNackAttribute}.
 */
public class StreamVideoNackField extends VideoNackAttribute {
    /**
     * The NACK count is a short, so values above 32767 cannot be given.
     */
    public StreamVideoNackField(short val) {
        super(val);
    }

    public StreamVideoNackField(ChannelBuffer buf) {
        super(buf);
    }
}
