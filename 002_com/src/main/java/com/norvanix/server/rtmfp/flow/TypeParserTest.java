/*
 * Checks how RtmfpFlow.parseType classifies the first byte of a buffer and how far it moves the
 * read position. Each test builds a PacketBuffer from one type byte followed by a fixed padding,
 * or from no bytes at all, then compares the returned type and the position afterwards. The helper
 * turns a ParseException into -1, so that value marks a type the parser rejects.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.config.LogConfig;
import com.norvanix.server.rtmfp.command.exception.ParseException;
import com.norvanix.server.rtmfp.util.HexUtil;

import org.testng.Assert;
import org.testng.annotations.Test;

public class TypeParserTest {
	static String HEX_PADDING;

	static {
		LogConfig.getInstance();
		// Appended after the type byte so the parser has bytes to read beyond it.
		HEX_PADDING = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	}

	@Test
	public void testEmpty() {
		// An empty buffer is expected to give type 0 and leave the position at 0.
		byte[] bytes = HexUtil.fromHex("");
		PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
		Assert.assertEquals(parseType(packet), (byte) 0);
		Assert.assertEquals(packet.getPosition(), 0);

	}

	@Test
	public void testType11() {
		byte[] bytes = HexUtil.fromHex("11" + HEX_PADDING);
		PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
		// Hex 11 and 14 are both reported as 20, the decimal value of hex 14.
		Assert.assertEquals(parseType(packet), (byte) 20);
		Assert.assertEquals(packet.getPosition(), 39);

	}
	@Test
	public void testType14() {
		byte[] bytes = HexUtil.fromHex("14" + HEX_PADDING);
		PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
		Assert.assertEquals(parseType(packet), (byte) 20);
		Assert.assertEquals(packet.getPosition(), 39);

	}

	@Test
	public void testType0F() {
		byte[] bytes = HexUtil.fromHex("0F" + HEX_PADDING);
		PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
		Assert.assertEquals(parseType(packet), (byte) 15);
		Assert.assertEquals(packet.getPosition(), 39);

	}

	@Test
	public void testType08() {
		byte[] bytes = HexUtil.fromHex("08" + HEX_PADDING);
		PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
		Assert.assertEquals(parseType(packet), (byte) 8);
		// A position minus 4 equal to 1 means the parser read the type byte and four more bytes,
		// ending at 5.
		Assert.assertEquals(packet.getPosition()-4, 1);

	}

	@Test
	public void testType09() {
		byte[] bytes = HexUtil.fromHex("09" + HEX_PADDING);
		PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
		Assert.assertEquals(parseType(packet), (byte) 9);
		Assert.assertEquals(packet.getPosition()-4, 1);

	}

	@Test
	public void testType04() {
		byte[] bytes = HexUtil.fromHex("04" + HEX_PADDING);
		PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
		// Type 4 also ends at position 5, the same reach as types 8 and 9.
		Assert.assertEquals(parseType(packet), 4);
		Assert.assertEquals(packet.getPosition(), 5);

	}

	@Test
	public void testType01() {
		byte[] bytes = HexUtil.fromHex("01" + HEX_PADDING);
		PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
		// Type 1 consumes only its own byte.
		Assert.assertEquals(parseType(packet), 1);
		Assert.assertEquals(packet.getPosition(), 1);

	}

	@Test
	public void testType02() {
		byte[] bytes = HexUtil.fromHex("02" + HEX_PADDING);
		PacketBuffer packet = new PacketBuffer(bytes, bytes.length);
		// Hex 02 makes parseType throw, which the helper turns into -1 after printing a message;
		// the type byte is still consumed.
		Assert.assertEquals(parseType(packet), -1);
		Assert.assertEquals(packet.getPosition(), 1);

	}

	@Test
	public byte parseType(PacketBuffer bodyReader) {
		// A new RtmfpFlow is built for every call, so no parser state carries from one test to the
		// next.
		RtmfpFlow wrapper = new RtmfpFlow();
		try {
			return wrapper.parseType(bodyReader);
		} catch (ParseException e) {
			System.out.println("unknown type");
			return -1;
		}
	}

}
