/*
 * Logs two buffers, the FLV one and the H.263 one, as hex dumps labelled with op at info level 4;
 * an empty buffer prints only its label.
 */
package com.norvanix.media.rtp;

import com.norvanix.sdk.softphone.Logger;

public class Tracer {
    final static String HEXES = "0123456789ABCDEF";

    public static void trace(byte[] flv, byte[] h263, String op) {
        StringBuffer sb = new StringBuffer();
        sb.append("\n");

        sb.append(op + " [FLV] ");
        if (flv.length != 0) {
            sb.append(getHex(flv));
        }
        sb.append("\n");

        sb.append(op + " [H.263] ");
        if (h263.length != 0) {
            sb.append(getHex(h263));
        }
        Logger.logger.info(4,sb.toString());
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, so 0x1F gives "1F ". Output longer
     * than 100 characters, about 33 bytes, is cut and "..." appended.
     */
    private static String getHex(byte input[]) {

        if (input == null) return null;
        final StringBuilder hex = new StringBuilder(2 * input.length);

        for (final byte b : input) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4))

                    .append(HEXES.charAt((b & 0x0F)))

                    .append(" ");
        }

        String strHex = hex.toString();
        if (strHex.length() > 100) {
            strHex = strHex.substring(0, 100) + "...";
        }
        return strHex;
    }
}
