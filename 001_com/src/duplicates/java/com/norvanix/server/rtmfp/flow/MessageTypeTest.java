/*
 * Tests Flow.readType on buffers that start with one type byte followed by the same filler bytes.
 * Each test checks the type returned and the buffer length left afterwards. Bootstrap.init runs
 * once in the static initializer before any test. The expected results include 0x11 decoding to
 * 0x14, empty input giving type 0 with length 0, and 0x02 raising UnknownTypeException, which
 * decodeType reports as -1.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.net.protocol.exception.UnknownTypeException;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.startup.Bootstrap;
import com.norvanix.server.rtmfp.util.HexUtil;

import org.testng.annotations.Test;

public class MessageTypeTest {

    /**
     * Filler that follows the type byte in every non-empty case, so the byte counts differ only by
     * the leading byte.
     */
    static String filledHex = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

    static {
        Bootstrap.init();
    }

    @Test
    public void testEmptyInput() {
        // No bytes at all. readType is expected to return 0 and leave the length at 0 rather than
        // throw.
        byte[] bytes = HexUtil.fromHex("");
        PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
        byte type = decodeType(packet);
        org.testng.Assert.assertEquals(type, (byte) 0x00);
        org.testng.Assert.assertEquals(packet.getLength(), 0);
    }

    @Test
    public void testType11() {
        byte[] bytes = HexUtil.fromHex("11" + filledHex);
        PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
        byte type = decodeType(packet);
        // A leading 0x11 is expected to be reported as type 0x14, with the same 0x27 length as the
        // 0x14 case.
        org.testng.Assert.assertEquals(type, (byte) 0x14);
        org.testng.Assert.assertEquals(packet.getLength(), 0x27);
    }

    @Test
    public void testType14() {
        byte[] bytes = HexUtil.fromHex("14" + filledHex);
        PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
        byte type = decodeType(packet);
        org.testng.Assert.assertEquals(type, (byte) 0x14);
        org.testng.Assert.assertEquals(packet.getLength(), 0x27);
    }

    @Test
    public void testType0F() {
        byte[] bytes = HexUtil.fromHex("0F" + filledHex);
        PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
        byte type = decodeType(packet);
        org.testng.Assert.assertEquals(type, (byte) 0x0F);
        org.testng.Assert.assertEquals(packet.getLength(), 0x27);
    }

    @Test
    public void testType08() {
        byte[] bytes = HexUtil.fromHex("08" + filledHex);
        PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
        byte type = decodeType(packet);
        org.testng.Assert.assertEquals(type, (byte) 0x08);
        // The check subtracts 4, so it expects the length after decoding to be 5 for both 0x08 and
        // 0x09.
        org.testng.Assert.assertEquals(packet.getLength() - 0x04, 0x01);
    }

    @Test
    public void testType09() {
        byte[] bytes = HexUtil.fromHex("09" + filledHex);
        PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
        byte type = decodeType(packet);
        org.testng.Assert.assertEquals(type, (byte) 0x09);
        org.testng.Assert.assertEquals(packet.getLength() - 0x04, 0x01);
    }

    @Test
    public void testType04() {
        byte[] bytes = HexUtil.fromHex("04" + filledHex);
        PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
        byte type = decodeType(packet);
        org.testng.Assert.assertEquals(type, 0x04);
        org.testng.Assert.assertEquals(packet.getLength(), 0x05);
    }

    @Test
    public void testType01() {
        byte[] bytes = HexUtil.fromHex("01" + filledHex);
        PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
        byte type = decodeType(packet);
        org.testng.Assert.assertEquals(type, 0x01);
        org.testng.Assert.assertEquals(packet.getLength(), 0x01);
    }

    @Test
    public void testType02() {
        byte[] bytes = HexUtil.fromHex("02" + filledHex);
        PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
        byte type = decodeType(packet);
        // Type 0x02 is expected to throw UnknownTypeException, which decodeType turns into -1,
        // with the length set to 1.
        org.testng.Assert.assertEquals(type, -1);
        org.testng.Assert.assertEquals(packet.getLength(), 0x01);
    }

    @Test
    public byte decodeType(PacketBuffer packet) {
        byte type;
        Flow flow = new Flow();
        try {
            type = flow.readType(packet);
        } catch (UnknownTypeException e) {
            System.out.println("unknown type");
            type = -1;
        }
        return type;
    }
}
