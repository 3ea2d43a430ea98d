/*
 * Implements AAC-LC on the FFmpeg generic audio codec, with one settings object for each
 * direction, both taken from a single AudioSettings. It also holds the ISO/IEC 14496-3
 * sampling-frequency table, which AACUtils uses to read configs and getCodecConfig uses to build
 * them. setChannels keeps the settings and both FFmpeg directions in step.
 */
package com.norvanix.media.codec.audio.aac;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.ffmpeg.FFAudioGenericCodec;
import com.norvanix.media.codec.audio.ffmpeg.FFAudioGenericSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AAC-LC (mpeg4-generic) FFmpeg based codec, and the MPEG-4 AudioSpecificConfig tables.
 */
public class AAC extends FFAudioGenericCodec {

    public static final String NAME = "mpeg4-generic";

    /** MPEG-4 audio object type of AAC LC */
    public static final int AOT_AAC_LC = 2;

    /** samplingFrequencyIndex of the AudioSpecificConfig to sampling frequency, ISO/IEC 14496-3 */
    public static final Map<Integer, Integer> samplingFrequencyIndexMap;

    static {
        // A LinkedHashMap keeps insertion order, so getSamplingFrequencyIndex scans the rates in
        // index order, 0 to 12.
        Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
        map.put(0, 96000);
        map.put(1, 88200);
        map.put(2, 64000);
        map.put(3, 48000);
        map.put(4, 44100);
        map.put(5, 32000);
        map.put(6, 24000);
        map.put(7, 22050);
        map.put(8, 16000);
        map.put(9, 12000);
        map.put(10, 11025);
        map.put(11, 8000);
        map.put(12, 7350);
        samplingFrequencyIndexMap = Collections.unmodifiableMap(map);
    }

    private final AudioSettings settings;

    public AAC(AudioSettings settings) {
        // The first settings convert AAC to 16-bit little-endian PCM and the second convert PCM to
        // AAC. Both use the same rate and channel count on input and output, so neither resamples
        // nor remixes.
        super(
                new FFAudioGenericSettings("AAC", "PCM_S16LE", settings.getSampleRate(), settings.getSampleRate(), settings.getChannels(), settings.getChannels(), settings.getBitrate()),
                new FFAudioGenericSettings("PCM_S16LE", "AAC", settings.getSampleRate(), settings.getSampleRate(), settings.getChannels(), settings.getChannels(), settings.getBitrate())
        );
        this.settings = settings;
        setAvailable(true);
        setType(CodecType.AUDIO);
        setPriority(60);
        setName(NAME);
        setSampleRate(settings.getSampleRate());
        setBitrate(settings.getBitrate());
        // This assigns the field directly instead of calling the override, because both FFmpeg
        // settings already received this channel count.
        this.channels = settings.getChannels();
    }

    @Override
    public void setChannels(Integer channels) {
        // channels must not be null, because settings.setChannels takes an int and unboxing null
        // throws.
        this.channels = channels;
        settings.setChannels(channels);
        setEncoderChannels(channels);
        setDecoderChannels(channels);
    }

    /**
     * SWF SoundFormat 10 is AAC.
     */
    @Override
    public int getSwfBitsAudioType() {
        return 10;
    }

    @Override
    public Codec clone() {
        // The clone gets a fresh AudioSettings, so a later setChannels on either codec leaves the
        // other unchanged. The formats list is copied, but its FmtpParams entries are shared.
        AAC clone = new AAC(new AudioSettings(settings.getSampleRate(), settings.getChannels(), settings.getBitrate(), settings.getBitrateMode()));
        clone.setPriority(getPriority());
        clone.setPt(getPt());
        if (getFormats() != null) {
            clone.setFormats(new ArrayList<>(getFormats()));
        }
        return clone;
    }

    public AudioSettings getSettings() {
        return settings;
    }

    /**
     * @return the samplingFrequencyIndex of this rate, or -1 when the table has none
     */
    public static int getSamplingFrequencyIndex(int sampleRate) {
        for (Map.Entry<Integer, Integer> e : samplingFrequencyIndexMap.entrySet()) {
            // A rate of 44100 returns 4, while a rate missing from the table, such as 22000, falls
            // through to -1.
            if (e.getValue() == sampleRate) {
                return e.getKey();
            }
        }
        return -1;
    }

    /**
     * Two-byte AAC-LC AudioSpecificConfig of the codec's rate and channels: 5 bits object type, 4
     * bits samplingFrequencyIndex, 4 bits channelConfiguration, 3 zero bits (GASpecificConfig).
     */
    public static byte[] getCodecConfig(Codec codec) {
        int index = getSamplingFrequencyIndex(codec.getSampleRate());
        if (index < 0) {
            throw new IllegalArgumentException("No AAC sampling frequency index for " + codec.getSampleRate());
        }
        // When channels is null, the config is built for mono.
        int channels = codec.getChannels() == null ? 1 : codec.getChannels();
        byte[] config = new byte[2];
        // For 44100 Hz stereo, index is 4, so byte 0 is (2<<3)|(4>>1) = 0x12 and byte 1 is
        // (0<<7)|(2<<3) = 0x10. That gives "1210", which AACUtils.parseConfig reads back.
        config[0] = (byte) ((AOT_AAC_LC << 3) | (index >> 1));
        // Only the low 4 bits of channels are kept, so a count above 15 wraps around.
        config[1] = (byte) (((index & 1) << 7) | ((channels & 0xf) << 3));
        return config;
    }
}
