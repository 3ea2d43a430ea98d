package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.VideoHeightAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link VideoHeightAttribute}.
 */
public class StreamVideoHeightField extends VideoHeightAttribute {
    /**
     * The height is a short, so values above 32767 cannot be given.
     */
    public StreamVideoHeightField(short val) {
        super(val);
    }

    public StreamVideoHeightField(ChannelBuffer buf) {
        super(buf);
    }
}
