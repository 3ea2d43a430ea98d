package com.norvanix.media.utils;

/**
 * Reads single bits, bit fields and Exp-Golomb codes from a byte array.
 *
 */
public class BitReader {

    /** Buffer we are currently reading. */
    private byte[] buffer = null;
    /** Size of the buffer in bytes. */
    private int length = 0;
    /** Current byte in buffer.*/
    private int currentByte = 0;
    /** Current byte offset of this reader. */
    private int byteIndex = -1;
    /** Current bit offset in the current byte. */
    private int bitOffset = 8;

    /** Current bit count since the beginning of the buffer. */
    private int bitCount = 0;


    /**
     * Reads the whole array; no bits are consumed until the first read.
     */
    public BitReader(byte[] buf) {
        this.buffer = buf;
        this.length = buffer.length;
    }

    public BitReader(byte[] buf, int length) {
        this.buffer = buf;
        this.length = length;
    }

    /**
     * @return Bits remaining in the buffer.
     */
    public int bitsLeft() {
        // A byteIndex of -1 means nothing has been read yet, because readBit advances the index
        // before loading a byte.
        if (byteIndex == -1) {
            // We haven't read yet.
            return length * 8;
        }

        // Bits not yet used in the current byte, plus every byte after it; for example, after 3
        // bits of a 2-byte buffer this gives 5 + 8 = 13.
        int current = 8 - bitOffset;

        // And after last byte
        current += 8 * (length - byteIndex - 1);
        return current;
    }

    /**
     * @return Is the buffer exhausted?
     */
    public boolean isExhausted() {
        return bitsLeft() <= 0;
    }

    /**
     * @return Bit count from the start of the buffer.
     */
    public int getBitCount() {
        return bitCount;
    }

    /**
     * Read single bit
     * @return non 0 if bit set
     */
    public int readBit(){
        // Reads never check length, so reading past the array end throws
        // ArrayIndexOutOfBoundsException.
        if(bitOffset >= 8){
            byteIndex++;
            currentByte = buffer[byteIndex];
            bitOffset = 0;
        }
        int ret_val = ((currentByte & 0x80) == 0x80)?1:0;
        bitCount++;
        bitOffset++;
        // The byte is shifted left so the next bit always sits at mask 0x80; the value may grow
        // past 8 bits, but only bit 7 is tested.
        currentByte <<= 1;
        return ret_val;
    }

    /**
     * Skips single bit.
     */
    public void skipBit(){
        readBit();
    }

    /**
     * Skip several bits
     * @param nbitsLen
     */
    public void skipBits(int nbitsLen){
        for(int n_idx = 0; n_idx < nbitsLen; n_idx++){
            readBit();
        }
    }


    /**
     * Read nbits from buffer and restore reading position
      * @param nbitsLen
     * @return
     */
    public int peekBits(int nbitsLen){
        int value = 0;
        // Saves every position field, so the peek leaves the reader exactly where it was.
        int oldByteIdx = byteIndex;
        int oldCurrentByte = currentByte;
        int oldBitShift = bitOffset;
        int oldBitCount = bitCount;
        for(int n_idx = 0; n_idx < nbitsLen; n_idx++){
            value = (value << 1) + readBit();
        }
        byteIndex = oldByteIdx;
        currentByte = oldCurrentByte;
        bitOffset = oldBitShift;
        bitCount = oldBitCount;

        return value;
    }


    /**
     * Read nbits from buffer
     * @param nbitsLen
     * @return
     */
    public int readBits(int nbitsLen){
        int value = 0;
        for(int n_idx = 0; n_idx < nbitsLen; n_idx++){
            value = (value << 1) + readBit();
        }
        return value;
    }

    /**
     * Read nbits from buffer
     * @return
     */
    //TODO: test reading signed bits
    public int readBitsSigned(int nbitsLen){
        int value = 0;
        // The first bit counts as a sign: a leading 1 starts the value at -1, so later bits extend
        // it as two's complement, and for 3 bits 101 reads as -3.
        for(int n_idx = 0; n_idx < nbitsLen; n_idx++){
            value = (value << 1) + readBit();
            if ((0 == n_idx)&&(1 == value)) {
                value = -1;
                continue;
            }
        }
        return value;
    }

    /**
     * SE(v)
     * @return
     */
    public int readSE(){
        int ue = readUE();
        // Maps the ue code to se: 1 gives 1, 2 gives -1, 3 gives 2, 0 gives 0.
        if ((ue & 1) == 1) {
            return (ue+1)/2;
        } else {
            return -(ue/2);
        }
    }


    /**
     * UE(v)
     * @return
     */
    public int readUE(){
        //Calculate leading zeroes
        int leadingZeros = 0;
        // Counts zeros up to the first 1. Past 32 zeros the loop breaks before counting, so
        // leadingZeros never goes above 32.
        while (readBit() == 0) {
            if (leadingZeros >= 32) {
                break;
            }
            leadingZeros++;
        }
        // Exp-Golomb decoding: bits 00101 give 2 zeros, then suffix 01, so the result is 3 + 1 =
        // 4.
        return ((1 << leadingZeros) - 1) + readBits(leadingZeros);
    }


    @Override
    public BitReader clone() {
        // The copy shares the same byte array but keeps its own read position.
        BitReader result = new BitReader(buffer);
        result.length = length;
        result.currentByte = currentByte;
        result.byteIndex = byteIndex;
        result.bitOffset = bitOffset;
        result.bitCount = bitCount;
        return result;
    }

    public void printPosition(){
        System.out.println(byteIndex + "." + (8-bitOffset));
    }

}
