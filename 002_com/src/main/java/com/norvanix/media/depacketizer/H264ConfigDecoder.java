package com.norvanix.media.depacketizer;

/**
 * Decodes the H.264 profile-level-id fmtp parameter (RFC 6184 8.1): three hex coded bytes,
 * profile_idc, the constraint flags byte and level_idc.
 */
public class H264ConfigDecoder {

    /**
     * @param profileLevelId e.g. "42e01f"
     * @return the bytes the hex digits stand for
     */
    public static byte[] decode(String profileLevelId) {
        String hex = profileLevelId.trim();
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length profile-level-id " + profileLevelId);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
