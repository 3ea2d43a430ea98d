package com.norvanix.media.codec.audio.aac;

import com.norvanix.media.codec.audio.AudioSettings;

/**
 * Reads the MPEG-4 AudioSpecificConfig that SDP carries as the hex "config" fmtp parameter.
 */
public class AACUtils {

    /**
     * @param config AudioSpecificConfig as hex, e.g. "1210" (AAC LC, 44100 Hz, stereo)
     * @return sample rate and channels of the config, or null when it can not be read
     */
    public static AudioSettings parseConfig(String config) {
        // Requires whole hex byte pairs and at least two bytes, the size of the shortest config.
        if (config == null || config.length() < 4 || config.length() % 2 != 0) {
            return null;
        }
        byte[] data = new byte[config.length() / 2];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(config.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Up to the first 8 bytes are packed into a long with the first byte on top, so fields are
        // read by shifting down from bit 63.
        long bits = 0;
        for (int i = 0; i < Math.min(8, data.length); i++) {
            bits |= (data[i] & 0xffL) << (56 - 8 * i);
        }
        int available = Math.min(8, data.length) * 8;
        int pos = 5;
        // For example, "1210" reads as object type 2, index 4 (44100 Hz) and channels 2.
        int objectType = (int) (bits >>> 59);
        if (objectType == 31) {
            // Object type 31 is followed by a 6-bit extension, which is skipped.
            pos += 6;
        }
        int index = (int) ((bits >>> (64 - pos - 4)) & 0xf);
        pos += 4;
        int sampleRate;
        if (index == 15) {
            // Index 15 means the rate follows as a 24-bit value.
            if (available < pos + 24 + 4) {
                return null;
            }
            sampleRate = (int) ((bits >>> (64 - pos - 24)) & 0xffffff);
            pos += 24;
        } else if (AAC.samplingFrequencyIndexMap.containsKey(index)) {
            sampleRate = AAC.samplingFrequencyIndexMap.get(index);
        } else {
            return null;
        }
        if (available < pos + 4) {
            return null;
        }
        int channels = (int) ((bits >>> (64 - pos - 4)) & 0xf);
        // The config carries no bitrate, so it is 0 (the coder's default).
        return new AudioSettings(sampleRate, channels, 0);
    }
}
