/*
 * Parses a hand-built RTP packet that has a CSRC, a one-byte header extension and padding, reads
 * its fields, and serializes it back byte for byte. It then builds a packet with three extensions
 * and parses the result. Extensions are decoded only through an id-to-type map given to the
 * packet. The last two tests check that a clone has its own buffer and that input shorter than the
 * 12-byte fixed header is refused.
 */
package com.norvanix.rtp.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.rtp.HeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.header.extension.SdesMidExtension;
import com.norvanix.rtp.header.extension.SdesRidExtension;
import com.norvanix.rtp.header.extension.TransportWideCcExtension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Test;

/**
 * RTP packets read from and written to the wire (RFC 3550, RFC 5285 one-byte extensions).
 */
public class RtpPacketTest {

    @Test
    public void parsedPacketIsWrittenBackByteForByte() {
        // 0x51 is extension id 5 with length field 1, meaning two data bytes, 0x00 0x07, then one
        // zero pad byte. The 31-byte packet is 12 + 4 CSRC + 8 extension + 3 payload + 4 padding.
        byte[] wire = {
                (byte) 0xb1, (byte) 0xe0, 0x12, 0x34,                    // V=2 P X CC=1, M, PT 96, seq
                0x00, 0x00, 0x10, 0x00,                                  // timestamp
                0x11, 0x22, 0x33, 0x44,                                  // SSRC
                0x55, 0x66, 0x77, (byte) 0x88,                           // CSRC
                (byte) 0xbe, (byte) 0xde, 0x00, 0x01, 0x51, 0x00, 0x07, 0x00, // one-byte extension block
                1, 2, 3,                                                 // payload
                0, 0, 0, 4};                                             // padding, count 4
        RtpPacket packet = RtpPacket.parse(wire);
        assertTrue(packet.isMarker());
        assertEquals(96, packet.getPayloadType());
        assertEquals(0x1234, packet.getSequenceNumber());
        // The timestamp bytes 0x00001000 are 4096.
        assertEquals(4096, packet.getTimestamp());
        assertEquals(0x11223344L, packet.getSsrc());
        assertArrayEquals(new byte[] {1, 2, 3}, packet.getPayload().array());
        // getSize counts the whole 31 bytes, including the extension block and padding, while the
        // payload above is only 3 bytes.
        assertEquals(wire.length, packet.getSize());

        Map<Integer, HeaderExtensionType> ids = new HashMap<>();
        ids.put(5, HeaderExtensionType.TRANSPORT_WIDE_CC);
        // Id 5 is mapped to transport-wide CC so that the extension's two data bytes are read as
        // sequence number 7.
        List<HeaderExtension> extensions = packet.getExtensions(ids);
        assertEquals(7, ((TransportWideCcExtension) extensions.get(0)).sequenceNumber);

        ChannelBuffer written = packet.serialize();
        byte[] out = new byte[written.readableBytes()];
        written.readBytes(out);
        // The padding and the extension's trailing zero must be written back as well.
        assertArrayEquals(wire, out);
    }

    @Test
    public void addedExtensionsAreReadByTheReceiver() {
        RtpPacket packet = RtpPacket.create(5);
        packet.setPayloadType(100);
        // 65535 is the largest 16-bit sequence number.
        packet.setSequenceNumber(65535);
        packet.setPayload(new byte[] {9, 9});
        packet.addExtension(new TransportWideCcExtension(5, 0xabcd));
        packet.addExtension(new SdesMidExtension(6, "audio"));
        packet.addExtension(new SdesRidExtension(7, "hi"));

        RtpPacket read = RtpPacket.parse(packet.serialize().array());
        Map<Integer, HeaderExtensionType> ids = new HashMap<>();
        ids.put(5, HeaderExtensionType.TRANSPORT_WIDE_CC);
        ids.put(6, HeaderExtensionType.SDES_MID);
        ids.put(7, HeaderExtensionType.SDES_RID);
        // As with getExtensions, ids 5 to 7 mean nothing until they are mapped to their types.
        read.setHeaderExtensions(ids);
        assertEquals(0xabcd, ((TransportWideCcExtension) read.getHeaderExtension(HeaderExtensionType.TRANSPORT_WIDE_CC)).sequenceNumber);
        assertEquals("audio", ((SdesMidExtension) read.getHeaderExtension(HeaderExtensionType.SDES_MID)).getValue());
        assertEquals("hi", ((SdesRidExtension) read.getHeaderExtension(HeaderExtensionType.SDES_RID)).getValue());
        assertArrayEquals(new byte[] {9, 9}, read.getPayload().array());
    }

    @Test
    public void cloneLeavesTheSourceIntact() {
        RtpPacket packet = RtpPacket.create(1);
        packet.setPayload(new byte[] {1, 2, 3});
        // 0x1ffffffff needs 33 bits; the copy's timestamp reads back as the low 32 bits,
        // 0xffffffff.
        packet.setTimestamp(0x1ffffffffL);
        RtpPacket copy = packet.clone();
        // Changes made through the copy's buffer and setter must not reach the original packet.
        copy.getBuffer().setByte(0, 7);
        copy.setSequenceNumber(10);
        assertEquals(1, packet.getBuffer().getByte(0));
        assertEquals(0, packet.getSequenceNumber());
        assertEquals(0xffffffffL, copy.getTimestamp());
    }

    @Test(expected = IllegalArgumentException.class)
    public void bytesShorterThanAHeaderAreRefused() {
        // These 8 bytes are shorter than the 12-byte fixed RTP header.
        RtpPacket.parse(new byte[] {(byte) 0x80, 0, 0, 1, 0, 0, 0, 0});
    }
}
