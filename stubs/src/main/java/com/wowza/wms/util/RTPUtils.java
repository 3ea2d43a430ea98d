// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry), written from the calls of the plug-in generation of the media code:
// builds the H.264 decoder configuration record (AVCDecoderConfigurationRecord, ISO/IEC 14496-15)
// of a stream received over RTP.
package com.wowza.wms.util;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class RTPUtils {

	/**
	 * The record for one SPS and its PPSs, with 4-byte NAL lengths. Profile, compatibility and level
	 * come from profileLevelID (3 bytes, from the SDP) when given, else from the SPS. Null when
	 * there is no SPS or no PPS.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppss, byte[] profileLevelID) {
		if (sps == null || sps.length < 4 || ppss == null || ppss.isEmpty()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1); // configurationVersion
		if (profileLevelID != null && profileLevelID.length == 3) {
			out.write(profileLevelID, 0, 3);
		} else {
			out.write(sps, 1, 3);
		}
		out.write(0xFF); // 6 reserved bits, lengthSizeMinusOne = 3
		out.write(0xE1); // 3 reserved bits, one SPS
		writeParameterSet(out, sps);
		out.write(ppss.size());
		for (byte[] pps : ppss) {
			writeParameterSet(out, pps);
		}
		return out.toByteArray();
	}

	private static void writeParameterSet(ByteArrayOutputStream out, byte[] set) {
		out.write(set.length >> 8);
		out.write(set.length);
		out.write(set, 0, set.length);
	}
}
