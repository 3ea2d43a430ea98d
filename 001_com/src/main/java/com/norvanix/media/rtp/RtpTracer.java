/*
 * Debug helper that writes one log entry showing an FLV payload and an H.263 payload as truncated
 * hex, each tagged with a direction label.
 */
package com.norvanix.media.rtp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traces FLV and H.263 payloads
 */
public class RtpTracer {

    private static Logger LOG = LoggerFactory.getLogger("_com.norvanix.media.rtp.Tracer");

    final static String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Nothing is built unless debug is enabled, though the entry itself is written at info level.
     * Both arrays must be non-null because their lengths are read, and an empty one leaves its
     * label line without hex.
     */
    public static void logPayloads(byte[] flvPayload, byte[] h263Payload, String direction) {
        if (LOG.isDebugEnabled()) {


            StringBuffer sb = new StringBuffer();
            sb.append("\n");
            sb.append(direction + " [FLV] ");
            if (flvPayload.length != 0) {
                sb.append(toHex(flvPayload));
            }
            sb.append("\n");
            sb.append(direction + " [H.263] ");
            if (h263Payload.length != 0) {
                sb.append(toHex(h263Payload));
            }

            LOG.info(sb.toString());
        }
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, so 0xA5 gives "A5 ". Output longer
     * than 100 characters (about 33 bytes) is cut and ends with "...".
     */
    private static String toHex(byte[] data) {
        if (data == null) return null;
        final StringBuilder builder = new StringBuilder(2 * data.length);
        for (byte dataByte : data) {
            builder.append(HEX_DIGITS.charAt((dataByte & 0xF0) >> 4))
                   .append(HEX_DIGITS.charAt(dataByte & 0xF)).append(" ");
        }
        String s = builder.toString();
        if (s.length() > 100 ) {
            s = s.substring(0, 100) + "..." ;
        }
        return s;
    }

}
