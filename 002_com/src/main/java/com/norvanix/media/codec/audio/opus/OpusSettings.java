/*
 * Holds Opus encoder parameters and a process-wide default built once when the class loads. The
 * default starts at bitrate 20000, complexity 10 and one channel. It then takes bitrate and
 * complexity from Settings when those are not -1. createDefault hands out copies, so callers can
 * change them without touching the default.
 */
package com.norvanix.media.codec.audio.opus;

import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpusSettings {
    private static Logger log = LoggerFactory.getLogger("OpusSettings");

    private int bitrate;
    private int complexity;
    private int channels;

    private static OpusSettings DEFAULT;

    static {
        //set default parameters
        DEFAULT = new OpusSettings();
        DEFAULT.setBitrate(20000);
        DEFAULT.setComplexity(10);
        DEFAULT.setChannels(1);

        int bitrate = Settings.OPUS_ENCODER_BITRATE.getValue();
        // -1 means unset. A value of 0 passes this check and is logged, but setBitrate ignores it
        // and the bitrate stays 20000.
        if(bitrate!=-1){
            log.info("set bitrate "+bitrate);
            DEFAULT.setBitrate(bitrate);
        }

        int complexity = Settings.OPUS_ENCODER_COMPLEXITY.getValue();
        if(complexity!=-1){
            log.info("set complexity "+complexity);
            DEFAULT.setComplexity(complexity);
        }

        log.info(DEFAULT.toString());
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        // Values of zero or less are ignored, keeping the previous bitrate.
        if(bitrate<=0) return;
        this.bitrate = bitrate;
    }

    public int getComplexity() {
        return complexity;
    }

    public void setComplexity(int complexity) {
        this.complexity = complexity;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    @Override
    protected OpusSettings clone() {
        OpusSettings settings = new OpusSettings();
        settings.setBitrate(bitrate);
        settings.setComplexity(complexity);
        settings.setChannels(channels);
        return settings;
    }

    public static OpusSettings createDefault() {
        return DEFAULT.clone();
    }

    @Override
    public String toString() {
        // channels is left out of the text.
        return "OpusSettings{" +
                "bitrate=" + bitrate +
                ", complexity=" + complexity +
                '}';
    }
}
