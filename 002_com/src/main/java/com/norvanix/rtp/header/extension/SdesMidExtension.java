/*
 * MID SDES extension. parse decodes the raw element data with the platform default charset and
 * keeps the id it is given, which need not equal MID_ID.
 */
package com.norvanix.rtp.header.extension;

import com.norvanix.rtp.HeaderExtensionType;

/**
 * SDES MID extension
 */
public class SdesMidExtension extends SdesExtension {

	public static final String MID_URI = "urn:ietf:params:rtp-hdrext:sdes:mid";

	public static final int MID_ID = 6;

	public SdesMidExtension(int id, String value) {
		super(id, HeaderExtensionType.SDES_MID, value);
	}

	public static SdesMidExtension parse(byte[] data, int id) {
		String mid = new String(data);
		return new SdesMidExtension(id, mid);
	}

}
