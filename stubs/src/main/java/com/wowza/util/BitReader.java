// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry), written from the calls of the plug-in generation of the media code:
// reads the bits of a buffer from the most significant bit on.
package com.wowza.util;

public class BitReader {

	private final byte[] data;
	private final int length;
	private int bitPosition;

	/**
	 * Reads the first length bytes of data.
	 */
	public BitReader(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	public int getBit() {
		if (bitPosition >= length * 8) {
			throw new IllegalStateException("No bits left");
		}
		int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
		bitPosition++;
		return bit;
	}

	public int getInt(int bits) {
		int value = 0;
		for (int i = 0; i < bits; i++) {
			value = (value << 1) | getBit();
		}
		return value;
	}

	public void skip(int bits) {
		bitPosition += bits;
	}

	/**
	 * An unsigned Exp-Golomb code ue(v) of H.264.
	 */
	public int readExpGolomb() {
		int leadingZeros = 0;
		while (getBit() == 0) {
			leadingZeros++;
		}
		return (1 << leadingZeros) - 1 + getInt(leadingZeros);
	}

	/**
	 * A signed Exp-Golomb code se(v) of H.264.
	 */
	public int readExpGolombSigned() {
		int code = readExpGolomb();
		return (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
	}
}
