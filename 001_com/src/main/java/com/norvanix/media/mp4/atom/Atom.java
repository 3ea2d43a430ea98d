package com.norvanix.media.mp4.atom;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base of all boxes. Each box starts with a 4-byte big-endian size, which counts itself, and a
 * 4-byte type, so 8 is subtracted from lengths throughout.
 */
public abstract class Atom {

    private final String type;
    private int length;

    /**
     * Creates new empty box
     *
     * @param type four character type code
     */
    Atom(String type) {
        this.type = type;
    }

    /**
     * Creates a box read from stream, skipping its payload
     *
     * @param type   four character type code
     * @param length box total size including header
     * @param stream stream containing data
     * @throws IOException
     */
    Atom(String type, InputStream stream, int length) throws IOException {
        this(type);
        this.length = length;
        // The caller has already read the 8-byte header, so only the payload is left; readFully
        // throws EOFException if the stream ends first.
        new DataInputStream(stream).readFully(new byte[length - 8]);
    }

    /**
     * Gets four characters code of mp4 box
     *
     * @return A code of box
     */
    public String getType() {
        return type;
    }

    public byte[] getTypeBytes() {
        return getType().getBytes(StandardCharsets.UTF_8);
    }

    public void write(RandomAccessFile file) throws IOException {
    }

    public int getSize() {
        return 8;
    }

    // big-endian 32 bit value
    public static int readInt(InputStream stream) throws IOException {
        byte[] bytes = new byte[4];
        stream.read(bytes);
        // The top byte keeps its sign, so values of 0x80000000 and up come back negative; 00 00 01
        // 00 gives 256.
        return bytes[3] & 0xFF | bytes[2] << 8 & 0xFFFF | bytes[1] << 16 & 0xFFFFFF | bytes[0] << 24;
    }

    // checks the next 8 bytes without consuming them
    public static boolean isAllZero(InputStream stream) throws IOException {
        byte[] bytes = new byte[8];
        // Needs a stream that supports mark, such as BufferedInputStream; reset rewinds so the
        // caller reads the same 8 bytes again.
        stream.mark(8);
        stream.read(bytes);
        stream.reset();
        for (byte i : bytes) {
            if (i != 0) {
                return false;
            }
        }
        return true;
    }

    // big-endian 16 bit value
    public static int readShort(InputStream stream) throws IOException {
        byte[] bytes = new byte[2];
        stream.read(bytes);
        return bytes[1] & 0xFF | bytes[0] << 8 & 0xFFFF;
    }

    public static String readType(InputStream stream) throws IOException {
        byte[] bytes = new byte[4];
        stream.read(bytes);
        return new String(bytes);
    }

    static float readFixed16_16(ByteBuffer buffer) {
        // The sign bit is dropped, so the result is never negative; 0x00480000 gives 72.0.
        return (float) (buffer.getInt() & 0x7FFFFFFF) / 65536;
    }

    static void writeFixed16_16(RandomAccessFile file, float value) throws IOException {
        // Truncates toward zero; 1.0 becomes 0x00010000.
        file.writeInt((int) (value * 65536));
    }

    static void writeFixed8_8(RandomAccessFile file, float value) throws IOException {
        // Truncates toward zero; 1.0 becomes 0x0100.
        file.writeShort((int) (value * 256));
    }

    @Override
    public String toString() {
        return "AbstractAtom{" +
                "type='" + type + '\'' +
                ", length=" + length +
                '}';
    }
}
