// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry), written from the calls of the plug-in generation of the media code:
// byte helpers of the host.
package com.wowza.util;

public class BufferUtils {

	/**
	 * Reads len bytes (at most 8) from off as a big-endian unsigned number.
	 */
	public static int byteArrayToInt(byte[] data, int off, int len) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (data[off + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Turns a string of hex digit pairs (such as a profile-level-id) into its bytes.
	 */
	public static byte[] decodeHexString(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
