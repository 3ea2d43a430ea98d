package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.SubscribersAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link SubscribersAttribute}.
 */
public class StreamSubscribersField extends SubscribersAttribute {
    /**
     * The subscriber count is a short, so values above 32767 cannot be given.
     */
    public StreamSubscribersField(short val) {
        super(val);
    }

    public StreamSubscribersField(ChannelBuffer buf) {
        super(buf);
    }
}
