/*
 * RID SDES extension. parse decodes the raw data with the platform default charset and keeps the
 * given id. toString shows only the value, not the id or type.
 */
package com.norvanix.rtp.header.extension;

import com.norvanix.rtp.HeaderExtensionType;

/**
 * RTCP Source Description RIDExtension Header Extension
 * Extension URI "urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id"
 */
public class SdesRidExtension extends SdesExtension {

	public static final String RID_URI = "urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id";

	public static final int RID_ID = 7;

	public SdesRidExtension(int id, String value) {
		super(id, HeaderExtensionType.SDES_RID, value);
	}

	public static SdesRidExtension parse(byte[] data, int id) {
		String rid = new String(data);
		return new SdesRidExtension(id, rid);
	}

	@Override
	public String toString() {
		// Output looks like SDESRidExtension{value='r0'}.
		final StringBuilder sb = new StringBuilder("SDESRidExtension{");
		sb.append("value='").append(value).append('\'');
		sb.append('}');
		return sb.toString();
	}

}
