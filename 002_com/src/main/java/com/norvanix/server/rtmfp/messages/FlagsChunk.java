/*
 * Expands one flags byte into a line for each recognised set bit: 0x80, 0x20, 0x10, 0x02 and 0x01.
 * Each line carries the hex byte, the bit slice and a meaning. Bits 0x40, 0x08 and 0x04 print
 * nothing, and a zero byte gives an empty string.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class FlagsChunk extends Chunk {

    public FlagsChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        String s = "";
        StringBuffer sb = new StringBuffer();
        String typeMeaning = "No info about this flag";
        byte octet = ((Integer)value).byteValue();
        // The byte and the mask are both sign-extended to int, so each test is true exactly when
        // that bit is set; 240 (0xf0) yields three lines.
        if ((octet & (byte)0x80) != 0) {
            sb.append(describeFlag("Options are present", 0, 1, octet));
        }
        if ((octet & (byte)0x20) != 0) {
            sb.append(describeFlag("This fragment has beforepart", 2, 1, octet));
        }
        if ((octet & (byte)0x10) != 0) {
            sb.append(describeFlag("This fragment has afterpart", 3, 1, octet));
        }
        if ((octet & (byte) 0x02) != 0) {
            sb.append(describeFlag("Abandon", 6, 1, octet));
        }
        if ((octet & (byte) 0x01) != 0) {
            sb.append(describeFlag("Final", 7, 1, octet));
        }
        // Remove last new line symbol
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Bit positions count from the most significant bit, as the callers show: mask 0x80 is
     * position 0 and 0x01 is position 7. Every line ends in a newline.
     */
    String describeFlag(String meaning, int firstBit, int lastBit, byte value) {
        return String.format("%04d %s\t%s = %s: %s\n", sequence, HexUtil.toHex(value), HexUtil.bitsOf(value, firstBit, lastBit), typeName, meaning);
    }
}
