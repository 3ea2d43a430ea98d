package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.AudioCodecAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link AudioCodecAttribute}.
 */
public class StreamAudioCodecField extends AudioCodecAttribute {
    public StreamAudioCodecField(String val) {
        super(val);
    }

    /**
     * Read side: len bytes of text are taken from buf. The write side takes a String.
     */
    public StreamAudioCodecField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
