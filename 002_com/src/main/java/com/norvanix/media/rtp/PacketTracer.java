/*
 * Debug helper that logs the hex form of an FLV frame next to its H.263 counterpart, each labelled
 * with the caller's text, only when debug logging is on.
 */
package com.norvanix.media.rtp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketTracer {
  private static Logger LOG =  LoggerFactory.getLogger("_com.norvanix.media.rtp.Tracer");
	
	public static void traceFrames(byte[] flv, byte[] h263, String debugInfo) {
		if (LOG.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("\n");
			sb.append(debugInfo).append(" [FLV] ");
			// An empty array logs only its label.
			if (flv.length != 0)
				sb.append(toHex(flv));
			sb.append("\n");
			sb.append(debugInfo).append(" [H.263] ");
			if (h263.length != 0)
				sb.append(toHex(h263));
			LOG.info(sb.toString());
		}
	}
	
	static final String HEX_DIGITS = "0123456789ABCDEF";
	
	/**
	 * Each byte becomes two hex digits and a space, e.g. 0xAB gives "AB ", and a null array gives
	 * null.
	 */
	private static String toHex(byte[] in) {
        if (in == null)
            return null;

        final StringBuilder out = new StringBuilder(2 * in.length);

        for (byte b : in) {
            out.append(HEX_DIGITS.charAt((b & 0xF0) >> 4)).append(HEX_DIGITS.charAt(b & 0x0F)).append(" ");
        }
        String result = out.toString();
        // At three characters per byte, about the first 33 bytes are shown before "..." is added.
        if (result.length() > 100) {
            return result.substring(0, 100) + "...";
        }
        return result;
    }
}
