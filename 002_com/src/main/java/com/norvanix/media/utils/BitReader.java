package com.norvanix.media.utils;

/**
 * This class handles byte input, reading bits from MSB to LSB, and
 * also understands how to read exponential golomb bit sequences.
 *
 */
public class BitReader {

    private byte[] buffer = null;

    private int length = 0;

    // the byte currently pointed at
    private int currentByte = 0;

    // the position of the byte index in the byte array
    private int bytePos = -1;

    // the position of the bit index in the currently handled byte
    private int bitPos = 8;

    // keep count of the number of bits read
    private int bitCount = 0;

    /**
     * The reader starts before the first byte. bitPos 8 makes the first read load byte 0.
     */
    public BitReader(byte[] buffer) {
        this.buffer = buffer;
        this.length = buffer.length;
    }

    public BitReader(byte[] buffer, int length) {
        this.buffer = buffer;
        this.length = length;
    }

    public int bitsRemaining() {
        if (bytePos == -1) {
            return length * 8;
        }
        // Counts the bits left in the current byte plus all the bytes after it.
        return (8 - bitPos + (length - bytePos - 1) * 8);
    }

    public boolean isExhausted() {
        return bitsRemaining() <= 0;
    }

    public int getPosition() {
        return bitCount;
    }

    /**
     * Reads a single bit from the buffer.
     *
     * @return a value of 0 or 1 read from the buffer
     */
    public int readBit() {

        int bit = 0;

        // load the next byte
        if (bitPos >= 8) {
            bytePos += 1;
            // Reading past length throws ArrayIndexOutOfBoundsException when length equals the
            // array size; a shorter length is not checked here.
            currentByte = buffer[bytePos];
            bitPos = 0;
        }

        // check the current byte for the MSB set
        bit = (currentByte & 0x80) == 0x80 ? 1 : 0;

        // increment counters
        bitCount += 1;
        bitPos += 1;

        // bit shift byte up by 1
        currentByte = currentByte << 1;

        return bit;

    }

    /**
     * Skip a single bit from the buffer.
     */
    public void skipBit() {
        readBit();
    }

    /**
     * Skip forward bits from the buffer.
     */
    public void skipBits(int skip) {
        for (int c = 0; c < skip; c++) {
            readBit();
        }
    }

    /**
     * Read the next N amount of bits without moving the read position.
     *
     * @return int value of the peeked bits
     */
    public int peekBits(int amount) {
        int value = 0;
        int b;
        // Saves the full state and restores it after the reads, so a peek past the end still
        // throws.
        int peekBytePos = bytePos;
        int peekCurrentByte = currentByte;
        int peekBitPos = bitPos;
        int peekBitCount = bitCount;
        for (int c = 0; c < amount; c++) {
            b = readBit();
            value = value << 1;
            value += b;
        }
        // reset back to where we started
        bytePos = peekBytePos;
        currentByte = peekCurrentByte;
        bitPos = peekBitPos;
        bitCount = peekBitCount;
        return value;
    }

    /**
     * Read from the next N amount of bits (up to 32) and return their
     * value as an int.
     *
     * @param amount read amount (up to 32)
     * @return int value of read bits
     */
    public int readBits(int amount) {
        int value = 0;
        int b;
        for (int c = 0; c < amount; c++) {
            b = readBit();
            value = value << 1;
            value += b;
        }
        return value;
    }

    public int readBitsSigned(int amount) {
        int b;
        int value = 0;
        for (int c = 0; c < amount; c++) {
            b = readBit();
            value = value << 1;
            value += b;
            // The first bit acts as a sign that fills every higher bit. For example, bits 1 0 give
            // -2 in two's complement.
            if (c == 0 && value == 1) {
                value = -1;
            }
        }
        return value;
    }

    /**
     * Read a signed exp golomb value from the buffer.
     *
     * @return signed int value of the exponential golomb bit sequence
     */
    public int readSignedExpGolomb() {
        int k = readExpGolomb();
        if ((k & 0x01) == 1) {
            // Maps the code number k to the signed value: 1 to 1, 2 to -1, 3 to 2, and 4 to -2.
            return (k + 1) / 2;
        }
        return -(k / 2);
    }

    /**
     * Read an unsigned exp golomb value from the buffer.
     *
     * @return int value of the exponentional golomb byte sequence
     */
    public int readExpGolomb() {
        int zeroBits = 0;
        int infoBits = 0;
        // count the number of leading zeroes
        while (readBit() == 0) {
            // Stops counting after 32 zero bits to limit runaway input. 1 << 32 wraps to 1 in
            // Java.
            if (zeroBits >= 32) {
                break;
            }
            zeroBits += 1;
        }
        // read the following n bits
        infoBits = (1 << zeroBits) - 1 + readBits(zeroBits);
        // return the amount
        return infoBits;
    }

    @Override
    public BitReader clone() {
        // The clone shares the buffer array and copies only the position.
        BitReader out = new BitReader(buffer);
        out.length = length;
        out.currentByte = currentByte;
        out.bytePos = bytePos;
        out.bitPos = bitPos;
        out.bitCount = bitCount;
        return out;
    }

    public void printPosition() {
        System.out.println(bytePos + "." + (8 - bitPos));
    }
}
