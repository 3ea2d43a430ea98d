package com.norvanix.server.rtmfp.buffer;

import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.Arrays;

/**
 * Byte buffer of one RTMFP packet or message: a backing array, the length of the valid bytes, and
 * a position that reads and writes advance (big endian, RTMFP 7-bit variable length integers).
 * A buffer is either read (its length is the data given) or written: the first write makes the
 * bytes written so far the content, so a buffer made over a fresh array holds only what was
 * written. Writes past the end grow the array. Flags carry the fragment flags or count that came
 * with the data.
 */
public class PacketBuffer {

    /**
     * Writes past the end replace the array with a larger copy, so an array taken before a write
     * may no longer be the buffer's.
     */
    public byte[] data;
    private int length;
    private int position;
    private int flags;
    private boolean written;

    public PacketBuffer(byte[] data) {
        this(data, data.length);
    }

    public PacketBuffer(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    /**
     * @return the backing array, which may be longer than the valid bytes
     */
    public byte[] getBytes() {
        return data;
    }

    /**
     * @return the valid bytes
     */
    public byte[] getData() {
        // Copies only when the array is longer than the valid bytes; otherwise the backing array
        // itself is returned.
        return length == data.length ? data : Arrays.copyOf(data, length);
    }

    /**
     * @return a copy of what was written, or of the bytes from the position to the end of a buffer
     * that is read
     */
    public byte[] toByteArray() {
        // Math.max gives an empty array, not a failure, when skip has moved the position past the
        // length.
        return Arrays.copyOfRange(data, written ? 0 : position, Math.max(position, length));
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getSize() {
        return length;
    }

    public int getLimit() {
        return length;
    }

    public int remaining() {
        return length - position;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * skip and retreat check no bounds; the next read does.
     */
    public void skip(int count) {
        position += count;
    }

    public void skipBytes(int count) {
        skip(count);
    }

    public void retreat(int count) {
        position -= count;
    }

    public void rewindBytes(int count) {
        retreat(count);
    }

    public byte peekByte() {
        // Unlike readByte, nothing is checked against the length, and the position does not move.
        return data[position];
    }

    public byte readByte() {
        checkReadable(1);
        return data[position++];
    }

    public int readType() {
        return readByte() & 0xFF;
    }

    public short readShort() {
        checkReadable(2);
        // The cast keeps the sign: 0xFF 0xFF reads as -1.
        short value = (short) (((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF));
        position += 2;
        return value;
    }

    public int readInt() {
        checkReadable(4);
        int value = ((data[position] & 0xFF) << 24) | ((data[position + 1] & 0xFF) << 16)
                | ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
        position += 4;
        return value;
    }

    /**
     * Reads a 7-bit variable length integer: each byte gives 7 bits, high bit set while more follow.
     */
    public int readVarInt() {
        // High groups come first: 0x81 0x00 gives (1 << 7) | 0 = 128.
        int value = 0;
        byte b;
        do {
            b = readByte();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    public int readValue() {
        return readVarInt();
    }

    public byte[] readBytes(int count) {
        checkReadable(count);
        byte[] out = Arrays.copyOfRange(data, position, position + count);
        position += count;
        return out;
    }

    public void writeByte(int value) {
        ensure(1);
        data[position++] = (byte) value;
        grow();
    }

    public void writeUnsignedByte(int value) {
        writeByte(value & 0xFF);
    }

    public void writeShort(int value) {
        // writeByte keeps the low 8 bits, so the high byte first and then the value give big
        // endian order.
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    public void writeVarInt(int value) {
        int size = HexUtil.varIntSize(value);
        for (int i = size - 1; i >= 0; i--) {
            // The continuation bit is on every group but the last, e.g. 300 is written as 0x82
            // 0x2C.
            writeByte(((value >>> (7 * i)) & 0x7F) | (i == 0 ? 0 : 0x80));
        }
    }

    public void writeSize(int size) {
        writeVarInt(size);
    }

    /**
     * Writes the array with its length in front, as a variable length integer.
     */
    public void writeArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
    }

    public void writeBytes(byte[] bytes) {
        writeBytes(bytes, bytes.length);
    }

    public void writeBytes(byte[] bytes, int count) {
        ensure(count);
        System.arraycopy(bytes, 0, data, position, count);
        position += count;
        grow();
    }

    public void fill(byte value, int count) {
        ensure(count);
        Arrays.fill(data, position, position + count, value);
        position += count;
        grow();
    }

    private void ensure(int count) {
        // A 100-byte buffer read to position 10 and then written holds those 10 bytes plus the new
        // ones.
        if (!written) {
            written = true;
            length = position;
        }
        if (position + count > data.length) {
            // Doubles the array, or takes exactly what is needed when that is more, so many small
            // writes do not copy each time.
            data = Arrays.copyOf(data, Math.max(position + count, data.length * 2));
        }
    }

    private void grow() {
        // Writes after setPosition back into the content overwrite bytes and never shrink the
        // length.
        if (position > length) {
            length = position;
        }
    }

    private void checkReadable(int count) {
        // Reads check before moving, so a failed read leaves the position where it was.
        if (position + count > length) {
            throw new IndexOutOfBoundsException("Read of " + count + " at " + position + " past length " + length);
        }
    }

    @Override
    public String toString() {
        return "PacketBuffer{position=" + position + ", length=" + length + ", flags=" + flags + ", " + HexUtil.toHex(getData(), 32) + "}";
    }
}
