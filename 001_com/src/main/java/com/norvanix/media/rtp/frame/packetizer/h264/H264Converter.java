package com.norvanix.media.rtp.frame.packetizer.h264;

import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.rtp.frame.packetizer.video.PacketizeException;

/**
 * Conversions of an H.264 access unit in Annex B form (start codes) to the forms an MP4 file
 * stores: length-prefixed NAL units and the AVC decoder configuration record.
 */
public final class H264Converter {

    /**
     * Holds only static helpers and is not instantiated.
     */
    private H264Converter() {
    }

    /**
     * @return the NAL units of the access unit, each after its length as 4 bytes
     */
    public static byte[] toLengthPrefixed(byte[] annexB) {
        return NalUtils.toLengthPrefixed(NalUtils.splitAnnexB(annexB));
    }

    /**
     * @return the AVCDecoderConfigurationRecord built from the SPS and PPS of the access unit
     * @throws PacketizeException when the access unit carries no SPS or no PPS
     */
    public static byte[] extractCodecConfig(byte[] annexB) throws PacketizeException {
        byte[] config = NalUtils.buildDecoderConfig(NalUtils.splitAnnexB(annexB));
        // A null result means no SPS or PPS was found; it becomes a checked exception the caller
        // must handle.
        if (config == null) {
            throw new PacketizeException("No SPS/PPS in access unit");
        }
        return config;
    }
}
