package com.norvanix.media.depacketizer;

import java.util.Iterator;
import java.util.List;

public class AvcConfigBuilder {

    /**
     * Builds an AVC decoder config record; sps must be at least 4 bytes, and each NAL length must
     * fit 16 bits.
     */
    public static byte[] buildAvcConfigRecord(byte[] sps, List<byte[]> pps, byte[] profile) {
        byte[] avcConfig = null;

        // sps and pps are presented here without startCode 00 00 00 01
        int len = 8 + sps.length + 1;
        for (byte[] p : pps) {
            len += 2 + p.length;
        }
        avcConfig = new byte[len];

        // avc config record start, configuration version 1
        avcConfig[0] = 1;

        // take profile bytes from the given profile if present, otherwise from sps
        boolean profileSet = false;
        if (profile != null) {
            // A profile shorter than 3 bytes is ignored, and the SPS bytes are used instead.
            if (profile.length >= 3) {
                avcConfig[1] = profile[0];
                avcConfig[2] = profile[1];
                avcConfig[3] = profile[2];
                profileSet = true;
            }
        }

        if (!profileSet) {
            // Skips sps[0], the NAL header byte, to take profile, compatibility and level.
            avcConfig[1] = sps[1];
            avcConfig[2] = sps[2];
            avcConfig[3] = sps[3];
        }

        // set 0xff according to the spec (6 bits are reserved), and "length size" - 1
        // in our case "length size" is 4, so we have 4 bytes for each nal unit length
        avcConfig[4] = (byte) 0xff;

        // set number of sps according to the spec (3 bits are reserved)
        avcConfig[5] = (byte) 0xe1;
        avcConfig[6] = (byte) ((sps.length >> 8) & 0xff);
        avcConfig[7] = (byte) ((sps.length >> 0) & 0xff);
        System.arraycopy(sps, 0, avcConfig, 8, sps.length);

        // set number of pps
        avcConfig[8 + sps.length] = (byte) (pps.size() & 0xff);

        Iterator<byte[]> iterator = pps.iterator();
        int pos = 9 + sps.length;
        while (iterator.hasNext()) {
            byte[] v = iterator.next();
            avcConfig[pos + 0] = (byte) ((v.length >> 8) & 0xff);
            avcConfig[pos + 1] = (byte) ((v.length >> 0) & 0xff);
            System.arraycopy(v, 0, avcConfig, pos + 2, v.length);
            pos += 2 + v.length;
        }

        return avcConfig;
    }

    /**
     * Drops the first byte; an empty array throws, since the new length would be -1.
     */
    public static byte[] stripFirstByte(byte[] sps) {
        byte[] newSps = new byte[sps.length - 1];
        System.arraycopy(sps, 1, newSps, 0, sps.length - 1);
        return newSps;
    }
}
