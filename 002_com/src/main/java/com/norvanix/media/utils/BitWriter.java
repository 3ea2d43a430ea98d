package com.norvanix.media.utils;

/**
 * Writes bits, most significant first, into a fixed byte array; the counterpart of BitReader.
 * Writing past the end of the array throws BitstreamException.
 */
public class BitWriter {

    private final byte[] buffer;
    private int bitPosition = 0;

    public BitWriter(byte[] buffer) {
        this.buffer = buffer;
    }

    public void writeBit(int bit) {
        int index = bitPosition >> 3;
        if (index >= buffer.length) {
            throw new BitstreamException("BitWriter buffer of " + buffer.length + " bytes is full");
        }
        // Example: bitPosition 10 lands in byte 1 at shift 5, the third bit from the top.
        int shift = 7 - (bitPosition & 7);
        if ((bit & 1) != 0) {
            buffer[index] |= (byte) (1 << shift);
        } else {
            // A 0 bit is cleared rather than skipped, so a reused buffer can be overwritten
            // without zeroing it first.
            buffer[index] &= (byte) ~(1 << shift);
        }
        bitPosition++;
    }

    /**
     * Writes the low amount bits of value.
     */
    public void writeBits(long value, int amount) {
        // An amount of 0 or less writes nothing.
        for (int i = amount - 1; i >= 0; i--) {
            writeBit((int) ((value >>> i) & 1));
        }
    }

    /**
     * Unsigned Exp-Golomb code ue(v).
     */
    public void writeUe(int value) {
        // The value is taken as unsigned and widened to long, so 0xFFFFFFFF plus one does not
        // overflow. Example: value 3 gives codeNum 4 (binary 100), written as 00100.
        long codeNum = (value & 0xffffffffL) + 1;
        int bits = 64 - Long.numberOfLeadingZeros(codeNum);
        for (int i = 0; i < bits - 1; i++) {
            writeBit(0);
        }
        for (int i = bits - 1; i >= 0; i--) {
            writeBit((int) ((codeNum >>> i) & 1));
        }
    }

    /**
     * Signed Exp-Golomb code se(v): k > 0 is coded as 2k - 1, k <= 0 as -2k.
     */
    public void writeSe(int value) {
        writeUe(value > 0 ? 2 * value - 1 : -2 * value);
    }

    public boolean isByteAligned() {
        return (bitPosition & 7) == 0;
    }

    /**
     * Bytes written so far, a started byte included.
     */
    public int getBytesWritten() {
        // Example: 9 bits written count as 2 bytes.
        return (bitPosition + 7) >> 3;
    }
}
