/*
 * Base for SDES extensions whose data is a string. It writes one element of header byte plus value
 * bytes, with optional zero padding. Subclasses supply only the type and parse the raw data.
 */
package com.norvanix.rtp.header.extension;

import java.nio.charset.StandardCharsets;

import com.norvanix.rtp.HeaderExtensionType;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * SDES extensions
 */
public abstract class SdesExtension extends RtpHeaderExtension {

	public static final String SDES_URI = "urn:ietf:params:rtp-hdrext:sdes";

	public static final int SDES_ID = 6;

	protected final String value;

	public SdesExtension(int id, HeaderExtensionType type, String value) {
		super(id, type);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int getLength() {
		// The header byte plus one per char, so "ab" gives 1 + 2 = 3; getData sizes its array from
		// this.
		return super.getLength() + value.length();
	}

	@Override
	public byte[] getData(int padding) {
		int length = getLength() + padding;
		// one-byte header length field: number of data bytes minus one
		int v = (value.length() - 1) & 0x0f;

		byte[] dst = new byte[length];
		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(dst);
		// A wrapped buffer starts with its writer index at the array end, so it is reset to write
		// from offset 0.
		buffer.resetWriterIndex();

		//	id in the high nibble
		buffer.writeByte(((getId() & 0x0f) << 4) | v);
		buffer.writeBytes(value.getBytes(StandardCharsets.UTF_8));
		if (padding > 0) {
			buffer.writeZero(padding);
		}
		return dst;
	}
}
