package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.VideoFpsAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link VideoFpsAttribute}.
 */
public class StreamVideoFpsField extends VideoFpsAttribute {
    /**
     * The frame rate is a short, so values above 32767 cannot be given.
     */
    public StreamVideoFpsField(short val) {
        super(val);
    }

    public StreamVideoFpsField(ChannelBuffer buf) {
        super(buf);
    }
}
