/*
 * Base type for MP4 atoms. A subclass either parses its body from a stream whose 8-byte
 * size-and-type header the caller has already consumed, or it starts empty and gets its fields
 * from setters. Each subclass reports its full byte count through getSize and serializes itself
 * through write. The subclass writers shown put getSize first as the size field, so the two
 * methods must agree byte for byte. The static helpers read big-endian integers and four-character
 * codes from streams, and convert 16.16 and 8.8 fixed-point values.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public abstract class AbstractAtom {

    private final String type;
    /**
     * Set only by the stream constructor and read only by toString; stays zero for atoms built
     * empty.
     */
    private int length;

    protected AbstractAtom(String type) {
        this.type = type;
    }

    protected AbstractAtom(String type, InputStream in, int length) throws IOException {
        this(type);
        if (length < 8) {
            throw new IOException("Invalid atom length: " + length);
        }
        this.length = length;
        // The body is the declared length minus the 8 header bytes. The loop reads it and discards
        // it, and stops early if the stream ends.
        byte[] body = new byte[length - 8];
        int off = 0;
        int n;
        while (off < body.length && (n = in.read(body, off, body.length - off)) > 0) {
            off += n;
        }
    }

    public String getType() {
        return type;
    }

    public byte[] getTypeBytes() {
        return type.getBytes(StandardCharsets.UTF_8);
    }

    public void write(RandomAccessFile file) throws IOException {
    }
    
    /**
     * Returns atom size including header
     */
    public int getSize() {
        // Eight bytes: the size and type header alone, for atoms that keep no body.
        return 8;
    }

    public static int readInt(InputStream in) throws IOException {
        byte[] b = new byte[4];
        in.read(b);
        // Assembles the four bytes big-endian, so 00 00 01 02 gives 258. The masks on the lower
        // three bytes drop the sign extension that negative bytes would otherwise spread upward.
        return (int) ( ((long) (b[3] & 0xff)) | 
                (b[2] << 8 & 0xffff) | 
                (b[1] << 16 & 0xffffff) |
                (b[0] << 24) );
    }

    /**
     * Checks if next 8 bytes are all zeros
     */
    public static boolean isZeroPadding(InputStream in) throws IOException {
        byte[] b = new byte[8];
        // Needs a stream that supports mark and reset, such as BufferedInputStream. The eight
        // bytes are peeked and left unconsumed.
        in.mark(8);
        in.read(b);
        in.reset();
        for(byte b1 : b) {
            if(b1 != 0) {
                return false;
            }
        }
        return true;
    }

    public static int readShort(InputStream in) throws IOException {
        byte[] b = new byte[2];
        in.read(b);
        // Big-endian 16-bit value: bytes 01 02 give 258, and the result stays within 0 to 65535.
        return (b[1] & 0xff) | (b[0] << 8 & 0xffff);
    }

    public static String readFourCc(InputStream in) throws IOException {
        byte[] b = new byte[4];
        in.read(b);
        // Decodes with the platform default charset.
        return new String(b);
    }
    
    static float readFixed1616(ByteBuffer bb) {
        // The top bit is cleared before dividing, so the result is never negative. For example,
        // 0x00018000 gives 98304 / 65536 = 1.5.
        return (float)(bb.getInt() & 0x7FFFFFFF) / 65536f;
    }
    
    static void writeFixed1616(RandomAccessFile file, float value) throws IOException {
        // Scales by 65536 and truncates toward zero, so 1.5 is written as 0x00018000.
        file.writeInt((int)(value * 65536));
    }

    static void writeFixed88(RandomAccessFile file, float value) throws IOException {
        // Scales by 256, so 1.0 is written as 0x0100 and 0.5 as 0x0080.
        file.writeShort((int)(value * 256));
    }

    @Override
    public String toString() {
        return "AbstractAtom{" + "type='" + type + '\'' +
               ", length=" + length + '}';
    }
}
