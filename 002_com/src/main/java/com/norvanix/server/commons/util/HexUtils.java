package com.norvanix.server.commons.util;

import com.norvanix.server.rtmfp.util.HexUtil;

/**
 * Hex text of byte arrays, as the hashes, codec configs and packet logs use it; the work is done
 * by the RTMFP hex helper.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /**
     * @return the bytes as lower-case hex, two digits a byte
     */
    public static String toHexString(byte[] data) {
        return HexUtil.toHexString(data);
    }

    /**
     * @return the hex of at most max bytes, with "..." when the data is longer
     */
    public static String toHexString(byte[] data, int max) {
        // Following the limit above, 100 bytes with max 4 give 8 hex digits followed by "...".
        return HexUtil.toHex(data, max);
    }

    /**
     * Reads hex text in either case.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // Nothing is checked here; odd-length or non-hex text is left to HexUtil.
        return HexUtil.fromHex(hex);
    }
}
