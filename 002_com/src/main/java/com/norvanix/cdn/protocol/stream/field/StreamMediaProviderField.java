package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.MediaProviderAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link MediaProviderAttribute}.
 */
public class StreamMediaProviderField extends MediaProviderAttribute {
    public StreamMediaProviderField(String val) {
        super(val);
    }

    /**
     * Read side: len bytes of text are taken from buf, as framed on the wire.
     */
    public StreamMediaProviderField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
