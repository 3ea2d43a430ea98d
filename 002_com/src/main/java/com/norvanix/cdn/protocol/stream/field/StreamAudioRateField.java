package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.AudioRateAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link AudioRateAttribute}.
 */
public class StreamAudioRateField extends AudioRateAttribute {
    public StreamAudioRateField(int val) {
        super(val);
    }

    /**
     * Read side: no length argument, because the value has a fixed width.
     */
    public StreamAudioRateField(ChannelBuffer buf) {
        super(buf);
    }
}
