/*
 * Converts between AMF0-encoded bytes and plain Java values through static methods. read()
 * switches on the marker byte and calls itself for nested values. Objects, typed objects and ECMA
 * arrays all go through readProperties, which ends at an empty key followed by the end marker.
 * write() maps null, Number, Boolean, String, Map, List and Date to their markers and throws for
 * any other type, and object() helps callers build ordered maps to pass to it.
 */
package com.norvanix.server.rtmp.rtmp.amf;

import com.norvanix.server.rtmfp.amf.AMF;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * AMF0 values as RTMP command and data messages carry them. Numbers read as Double, objects and
 * ECMA arrays as LinkedHashMap, strict arrays as List, null and undefined as null.
 */
public final class Amf0 {

    private Amf0() {
    }

    /**
     * Reads values until the buffer is empty, so the buffer must hold only whole AMF0 values.
     */
    public static List<Object> readAll(ChannelBuffer in) {
        List<Object> values = new ArrayList<>();
        while (in.readable()) {
            values.add(read(in));
        }
        return values;
    }

    public static Object read(ChannelBuffer in) {
        byte marker = in.readByte();
        switch (marker) {
            case AMF.AMF_NUMBER:
                return in.readDouble();
            case AMF.AMF_BOOLEAN:
                // Any non-zero byte reads as true.
                return in.readByte() != 0;
            case AMF.AMF_STRING:
                return readString(in, in.readUnsignedShort());
            case AMF.AMF_LONG_STRING:
                // Long strings carry a 32-bit length instead of a 16-bit one.
                return readString(in, in.readInt());
            case AMF.AMF_BEGIN_OBJECT:
                return readProperties(in);
            case AMF.AMF_BEGIN_TYPED_OBJECT:
                // The class name is read and dropped, so a typed object comes back as a plain map.
                readString(in, in.readUnsignedShort());
                return readProperties(in);
            case AMF.AMF_MIXED_ARRAY:
                // The declared count of an ECMA array is skipped; its entries are read up to the
                // end marker, as for an object.
                in.readInt();
                return readProperties(in);
            case AMF.AMF_STRICT_ARRAY: {
                int count = in.readInt();
                List<Object> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case AMF.AMF_DATE: {
                double time = in.readDouble();
                // The time-zone field is read and ignored; the double holds milliseconds since the
                // epoch.
                in.readShort();
                return new Date((long) time);
            }
            case AMF.AMF_NULL:
            case AMF.AMF_UNDEFINED:
            case AMF.AMF_UNSUPPORTED:
                return null;
            default:
                throw new IllegalArgumentException("Unsupported AMF0 marker " + marker);
        }
    }

    private static Map<String, Object> readProperties(ChannelBuffer in) {
        Map<String, Object> map = new LinkedHashMap<>();
        while (true) {
            String key = readString(in, in.readUnsignedShort());
            // The marker is peeked with getByte and consumed only when it follows an empty key,
            // which together end the object.
            if (key.isEmpty() && in.getByte(in.readerIndex()) == AMF.AMF_END_OBJECT) {
                in.readByte();
                return map;
            }
            map.put(key, read(in));
        }
    }

    private static String readString(ChannelBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeAll(ChannelBuffer out, Object... values) {
        for (Object value : values) {
            write(out, value);
        }
    }

    @SuppressWarnings("unchecked")
    public static void write(ChannelBuffer out, Object value) {
        if (value == null) {
            out.writeByte(AMF.AMF_NULL);
        } else if (value instanceof Number) {
            // Every Number, whole or not, is written as an AMF0 double.
            out.writeByte(AMF.AMF_NUMBER);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.writeByte(AMF.AMF_BOOLEAN);
            out.writeByte((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            // A string longer than 65535 UTF-8 bytes does not fit a 16-bit length and is written
            // as a long string.
            if (bytes.length > 0xFFFF) {
                out.writeByte(AMF.AMF_LONG_STRING);
                out.writeInt(bytes.length);
            } else {
                out.writeByte(AMF.AMF_STRING);
                out.writeShort(bytes.length);
            }
            out.writeBytes(bytes);
        } else if (value instanceof Map) {
            // Maps are written as anonymous objects, closed by an empty key and the end marker,
            // which is the form readProperties expects.
            out.writeByte(AMF.AMF_BEGIN_OBJECT);
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                writeKey(out, entry.getKey());
                write(out, entry.getValue());
            }
            writeKey(out, "");
            out.writeByte(AMF.AMF_END_OBJECT);
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            // Lists are written as strict arrays: a count followed by each item.
            out.writeByte(AMF.AMF_STRICT_ARRAY);
            out.writeInt(list.size());
            for (Object item : list) {
                write(out, item);
            }
        } else if (value instanceof Date) {
            out.writeByte(AMF.AMF_DATE);
            out.writeDouble(((Date) value).getTime());
            // The time-zone field is always written as zero.
            out.writeShort(0);
        } else {
            throw new IllegalArgumentException("Unsupported AMF0 value " + value.getClass());
        }
    }

    /**
     * Object keys are written without a type marker: only a 16-bit length and the UTF-8 bytes.
     */
    private static void writeKey(ChannelBuffer out, String key) {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.writeBytes(bytes);
    }

    /**
     * Builds an AMF0 object from alternating keys and values.
     */
    public static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Takes keys and values in pairs, and a last key without a value is ignored; object("a",
        // 1, "b") gives {a=1}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
