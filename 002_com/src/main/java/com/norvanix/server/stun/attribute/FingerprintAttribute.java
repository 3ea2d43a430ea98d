/*
 * Builds and carries the FINGERPRINT attribute. Its four-byte value is the CRC-32 of a byte range
 * XORed with FINGERPRINT_XOR; computeFingerprint derives that value and setCrc stores it for
 * encode.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StunAttribute;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.jboss.netty.buffer.ChannelBuffer;

//FINGERPRINT
public class FingerprintAttribute extends StunAttribute {

    /**
     * Holds four zero bytes until setCrc or decode replaces them. encode writes the array whole,
     * so it must stay four bytes long.
     */
    private byte[] crc = new byte[4];

    public static final byte[] FINGERPRINT_XOR = new byte[]
            { 0x53, 0x54, 0x55, 0x4e };

    @Override
    public ByteBuffer encode() {
        int attrLength = 8;

        ByteBuffer buf = ByteBuffer.allocate(attrLength);
        buf.putChar(this.getType());
        buf.putShort((short) 4);
        buf.put(crc);
        buf.rewind();
        return buf;
    }

    @Override
    public StunAttribute decode(ChannelBuffer buf) {
        super.decode(buf);
        buf.readBytes(crc);
        return this;
    }

    public void setCrc(byte[] crc) {
        this.crc = crc;
    }

    public FingerprintAttribute() {
        super(FINGERPRINT);
    }



    public static byte[] computeFingerprint(byte[] data, int offset, int length) {
        // compute CRC32 checksum
        CRC32 crc32 = new CRC32();
        crc32.update(data, offset, length);

        // xor
        long longFingerPrint = crc32.getValue();
        // CRC32 gives an unsigned 32-bit value held in a long. Its bytes are taken most
        // significant first, and each is XORed with the matching FINGERPRINT_XOR byte.
        byte[] fingerPrint = new byte[]
                {
                        (byte) ((byte) ((longFingerPrint >> 24) & 0xFFL) ^ FINGERPRINT_XOR[0]),
                        (byte) ((byte) ((longFingerPrint >> 16) & 0xFFL) ^ FINGERPRINT_XOR[1]),
                        (byte) ((byte) ((longFingerPrint >> 8) & 0xFFL) ^ FINGERPRINT_XOR[2]),
                        (byte) ((byte) (longFingerPrint & 0xFFL) ^ FINGERPRINT_XOR[3])
                };
        return fingerPrint;
    }
}
