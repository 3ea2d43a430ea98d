package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.AudioLostAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link AudioLostAttribute}.
 */
public class StreamAudioLostField extends AudioLostAttribute {
    /**
     * The count is a short, so values above 32767 cannot be given.
     */
    public StreamAudioLostField(short val) {
        super(val);
    }

    public StreamAudioLostField(ChannelBuffer buf) {
        super(buf);
    }
}
