package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.AVRational;

import java.util.Arrays;

/**
 * Settings for one audio output: codec name, stream time base (1/sample rate), channel count and
 * the codec extradata (for example the AAC AudioSpecificConfig) once the encoder has it.
 */
public class AudioConfig {

    /**
     * Audio codec name
     */
    private final String codec;

    /**
     * Stream time base
     */
    private final AVRational timeBase;

    /**
     * Number of channels
     */
    private final int channels;

    /**
     * Extra data
     */
    private byte[] extradata = new byte[0];

    /**
     * extradata starts as an empty array, not null, so getExtradata and toString work before the
     * encoder sets it.
     */
    public AudioConfig(String codec, AVRational timeBase, int channels) {
        this.codec = codec;
        this.timeBase = timeBase;
        this.channels = channels;
    }

    public String getCodec() {
        return codec;
    }

    public AVRational getTimeBase() {
        return timeBase;
    }

    public int getChannels() {
        return channels;
    }

    public byte[] getExtradata() {
        return extradata;
    }

    /**
     * Stores the given array itself, so later writes to that array show through here.
     */
    public void setExtradata(byte[] extradata) {
        this.extradata = extradata;
    }

    @Override
    public String toString() {
        return "AudioConfig{" +
                "codec='" + codec + '\'' +
                ", timeBase=" + timeBase +
                ", channels=" + channels +
                ", extradata=" + Arrays.toString(extradata) +
                '}';
    }
}
