package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.VideoWidthAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link VideoWidthAttribute}.
 */
public class StreamVideoWidthField extends VideoWidthAttribute {
    /**
     * The width is a short, so values above 32767 cannot be given.
     */
    public StreamVideoWidthField(short val) {
        super(val);
    }

    public StreamVideoWidthField(ChannelBuffer buf) {
        super(buf);
    }
}
