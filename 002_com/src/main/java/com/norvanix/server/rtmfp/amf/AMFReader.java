package com.norvanix.server.rtmfp.amf;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmp.rtmp.amf.Amf0;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Reads AMF0 values from the rest of a message buffer.
 */
public class AMFReader {

    private final PacketBuffer reader;

    public AMFReader(PacketBuffer reader) {
        this.reader = reader;
    }

    public PacketBuffer getReader() {
        return reader;
    }

    public boolean available() {
        return reader.remaining() > 0;
    }

    /**
     * @return the next value (Double, Boolean, String, Map, List, Date or null)
     */
    @SuppressWarnings("unchecked")
    public <T> T read() {
        // Wraps the bytes from the position without copying; the wrapper starts at index 0, so its
        // reader index afterwards is the number of bytes the value took.
        ChannelBuffer in = ChannelBuffers.wrappedBuffer(reader.getBytes(), reader.getPosition(), reader.remaining());
        Object value = Amf0.read(in);
        reader.skip(in.readerIndex());
        return (T) value;
    }

    /**
     * @return the next value, an object, as a TransferObject
     */
    @SuppressWarnings("unchecked")
    public TransferObject readSimpleObject() {
        Object value = read();
        // A value that is not a map (null, a string, a number) gives a TransferObject of an empty
        // map rather than an error.
        return TransferObject.create(value instanceof Map ? (Map<String, Object>) value : new java.util.LinkedHashMap<>());
    }

    /**
     * @return all values left
     */
    public List<Object> readObjects() {
        List<Object> values = new ArrayList<>();
        // Reads until the position reaches the length.
        while (available()) {
            values.add(read());
        }
        return values;
    }
}
