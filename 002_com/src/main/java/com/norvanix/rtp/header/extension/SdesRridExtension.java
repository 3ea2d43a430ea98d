/*
 * Repaired RID SDES extension. parse decodes the raw data with the platform default charset into
 * the value and keeps the id the caller passes in.
 */
package com.norvanix.rtp.header.extension;

import com.norvanix.rtp.HeaderExtensionType;

/**
 *
 * RTCP Source Description RRIDExtension Header Extension
 * Extension URI "urn:ietf:params:rtp-hdrext:sdes:repaired-rtp-stream-id"
 */
public class SdesRridExtension extends SdesExtension {

	public static final String RRID_URI = "urn:ietf:params:rtp-hdrext:sdes:repaired-rtp-stream-id";
	public static final int RRID_ID = 8;

	public SdesRridExtension(int id, String value) {
		super(id, HeaderExtensionType.SDES_RRID, value);
	}

	public static SdesRridExtension parse(byte[] data, int id) {
		String rrid = new String(data);
		return new SdesRridExtension(id, rrid);
	}

}
