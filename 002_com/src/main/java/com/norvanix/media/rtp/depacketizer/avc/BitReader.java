/*
 * Reads big-endian bit fields from a ByteBuffer, counting bits from the buffer's position at
 * construction. After each read the buffer position moves past any byte that has been even partly
 * consumed.
 */
package com.norvanix.media.rtp.depacketizer.avc;

import java.nio.ByteBuffer;

public class BitReader {
    private final ByteBuffer buffer;
    private final int startOffset;
    private int bitPosition;

    public BitReader(ByteBuffer buffer) {
        this.buffer = buffer;
        this.startOffset = buffer.position();
    }

    public boolean readFlag() {
        return readBits(1) == 1;
    }

    /**
     * Bits are taken most significant first: with byte 0xB0 at bit 0, readBits(3) gives 0b101,
     * which is 5. A read that crosses a byte boundary takes the rest of the current byte, then
     * recurses for the remaining bits and appends them.
     */
    public int readBits(int n) {
        byte b = buffer.get(startOffset + bitPosition / 8);
        int part = b < 0 ? b + 256 : b; //convert byte to unsigned
        int partEnd = 8 - bitPosition % 8;
        int res;
        if (n <= partEnd) {
            res = (part << bitPosition % 8) & 0xff;
            res >>= (bitPosition % 8) + (partEnd - n);
            bitPosition += n;
        } else {
            int result0 = readBits(partEnd);
            int lastPartLength = n - partEnd;
            res = (result0 << lastPartLength) + readBits(lastPartLength);
        }
        buffer.position(startOffset + (int) Math.ceil(bitPosition / 8.0));
        return res;
    }

    public int getBitPosition() {
        return bitPosition;
    }

    /**
     * Skips to the next byte boundary and returns how many bits were skipped, 0 if already
     * aligned.
     */
    public int byteAlign() {
        int pos = (8 - bitPosition % 8);
        pos = pos == 8 ? 0 : pos;
        readBits(pos);
        return pos;
    }

    public int bitsRemaining() {
        return buffer.limit() * 8 - bitPosition;
    }
}
