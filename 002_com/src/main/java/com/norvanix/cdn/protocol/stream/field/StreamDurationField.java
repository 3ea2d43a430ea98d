package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.DurationAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link DurationAttribute}.
 */
public class StreamDurationField extends DurationAttribute {
    public StreamDurationField(int val) {
        super(val);
    }

    /**
     * Read side: no length argument, because the int value has a fixed width.
     */
    public StreamDurationField(ChannelBuffer buf) {
        super(buf);
    }
}
