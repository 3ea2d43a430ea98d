package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.amf.Amf0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * AMF0 data message such as "@setDataFrame", "onMetaData", data: a list of AMF0 values.
 */
public class RtmpDataMessage extends RtmpMessage {

    private List<Object> values = new ArrayList<>();

    public RtmpDataMessage() {
        super(MessageType.METADATA_AMF0, CHANNEL_DATA);
    }

    public RtmpDataMessage(Object... values) {
        this();
        // Copied into a mutable list.
        this.values = new ArrayList<>(Arrays.asList(values));
    }

    public List<Object> getValues() {
        return values;
    }

    /**
     * @return the first value when it is a string (the handler name), else null
     */
    public String getName() {
        // Returns null for an empty list or when the first value is not a string.
        return !values.isEmpty() && values.get(0) instanceof String ? (String) values.get(0) : null;
    }

    @Override
    public ChannelBuffer encode() {
        ChannelBuffer out = ChannelBuffers.dynamicBuffer();
        for (Object value : values) {
            Amf0.write(out, value);
        }
        return out;
    }

    @Override
    public void decode(ChannelBuffer body) {
        // Replaces the list. An empty body gives an empty list, and an unsupported marker throws.
        values = Amf0.readAll(body);
    }
}
