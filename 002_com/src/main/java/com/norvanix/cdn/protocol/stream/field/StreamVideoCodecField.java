package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.VideoCodecAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link VideoCodecAttribute}.
 */
public class StreamVideoCodecField extends VideoCodecAttribute {
    public StreamVideoCodecField(String val) {
        super(val);
    }

    /**
     * Read side: len bytes of text are taken from buf, as framed on the wire.
     */
    public StreamVideoCodecField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
