/*
 * WCS sequence proxy extension, flagged 9999. It carries one int as four big-endian bytes, which
 * parse and getData convert both ways.
 */
package com.norvanix.rtp.wcs;

import com.norvanix.rtp.AbstractHeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;

/**
 * WCS sequence proxy extension carrying a 32-bit value
 */
public class WcsSeqProxyExtension extends AbstractHeaderExtension {

	public static final short SEQ_PROXY_TYPE = 9999;

	private final int value;

	public WcsSeqProxyExtension(int value) {
		super(HeaderExtensionType.WCS_SEQ_PROXY);
		this.value = value;
	}

	public static WcsSeqProxyExtension parse(byte[] data) {
		// Null or data shorter than four bytes gives 0. Bytes 01 02 03 04 give 0x01020304.
		int ext = data != null && data.length >= 4
				? (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF)
				: 0;
		return new WcsSeqProxyExtension(ext);
	}

	@Override
	public byte[] getData(int padding) {
		// Padding is not applied, and the output is always four bytes, matching getLength.
		return new byte[]{
				(byte) ((value >> 24) & 0xFF),
				(byte) ((value >> 16) & 0xFF),
				(byte) ((value >> 8) & 0xFF),
				(byte) (value & 0xFF)
		};
	}

	@Override
	public short getFlags() {
		return SEQ_PROXY_TYPE;
	}

	@Override
	public int getLength() {
		return 4;
	}

	public int getValue() {
		return value;
	}
}
