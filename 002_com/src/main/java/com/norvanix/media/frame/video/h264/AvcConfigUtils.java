package com.norvanix.media.frame.video.h264;

import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcProfile;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * H.264 codec configuration: decoder extradata, sprop-parameter-sets (RFC 6184) and the profile of
 * an SPS.
 */
public class AvcConfigUtils {

    public static final byte[] START_CODE = {0, 0, 0, 1};

    /**
     * Decoder extradata: SPS and PPS NAL units, each after an Annex B start code.
     */
    public static byte[] buildExtradata(byte[] sps, byte[] pps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(sps.length + pps.length + 8);
        out.write(START_CODE, 0, START_CODE.length);
        out.write(sps, 0, sps.length);
        out.write(START_CODE, 0, START_CODE.length);
        out.write(pps, 0, pps.length);
        return out.toByteArray();
    }

    /**
     * @return the sprop-parameter-sets fmtp value: base64 SPS, comma, base64 PPS
     */
    public static String buildSpropParameterSets(byte[] sps, byte[] pps) {
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(sps) + "," + encoder.encodeToString(pps);
    }

    /**
     * @return the NAL units of a sprop-parameter-sets value, in their order (SPS first)
     */
    public static byte[][] parseSpropParameterSets(String sprop) {
        String[] sets = sprop.trim().split(",");
        byte[][] nals = new byte[sets.length][];
        for (int i = 0; i < sets.length; i++) {
            nals[i] = Base64.getDecoder().decode(sets[i].trim());
        }
        return nals;
    }

    /**
     * Profile, level and picture size of an SPS NAL unit (NAL header included).
     */
    public static AvcProfile parseProfile(byte[] sps) {
        SeqParameterSet parsed = H264SpsUtils.parseSps(sps);
        return new AvcProfile(parsed.profileIdc, parsed.levelIdc, parsed.getWidth(), parsed.getHeight());
    }
}
