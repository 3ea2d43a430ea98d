package com.norvanix.server.rtmfp.amf;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.rtmfp.io.BinaryStream;
import com.norvanix.server.rtmp.rtmp.amf.Amf0;
import com.norvanix.util.Throttle;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Writes AMF0 values to a message stream: single values, and an object written property by
 * property between beginObject and endObject.
 */
public class AMFWriter {

    private final BinaryStream stream;
    private boolean amf0Preference;

    public AMFWriter(BinaryStream stream) {
        this.stream = stream;
    }

    /**
     * Kept for the callers that switch it around a command; values are always written as AMF0.
     */
    public boolean isAmf0Preference() {
        return amf0Preference;
    }

    public void setAmf0Preference(boolean amf0Preference) {
        this.amf0Preference = amf0Preference;
    }

    public void write(String value) {
        writeObject(value);
    }

    /**
     * Writes a value; a TransferObject is written as an object of its data.
     */
    public void writeObject(Object value) {
        // Each value is encoded into its own buffer first, so the stream gets nothing when
        // encoding throws.
        ChannelBuffer out = ChannelBuffers.dynamicBuffer();
        Amf0.write(out, value instanceof TransferObject ? ((TransferObject) value).getData() : value);
        append(out);
    }

    public void writeSimpleObject(TransferObject object) {
        writeObject(object);
    }

    public void beginObject() {
        // Between beginObject and endObject each property is its name followed by its value.
        stream.writeByte(AMF.AMF_BEGIN_OBJECT);
    }

    public void endObject() {
        // An AMF0 object ends with an empty name, a 16-bit zero length, followed by the end
        // marker.
        stream.writeShort(0);
        stream.writeByte(AMF.AMF_END_OBJECT);
    }

    /**
     * A property without a value: null.
     */
    public void writeObjectProperty(String name) {
        writeProperty(name, null);
    }

    public void writeObjectProperty(String name, Throttle value) {
        writeProperty(name, value);
    }

    public void writeObjectProperty(String name, int value) {
        // AMF0 has one number type, so ints are written as doubles.
        writeProperty(name, (double) value);
    }

    public void writeObjectProperty(String name, double value) {
        writeProperty(name, value);
    }

    public void writeObjectProperty(String name, String value) {
        writeProperty(name, value);
    }

    /**
     * Bytes are written as a string of their ISO-8859-1 characters.
     */
    public void writeObjectProperty(String name, byte[] value) {
        // ISO-8859-1 maps every byte to one char, so the String has as many chars as the array has
        // bytes.
        writeProperty(name, new String(value, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    private void writeProperty(String name, Object value) {
        // Property names carry no type marker, so the name goes straight to the stream and not
        // through Amf0.
        stream.writeString(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        writeObject(value);
    }

    private void append(ChannelBuffer out) {
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        stream.writeBytes(bytes);
    }
}
