/*
 * Holds a mutable set of audio parameters that a coder reads when it is built. AAC copies the
 * rate, channels and bitrate into its FFmpeg settings and keeps this object to build its clones.
 */
package com.norvanix.media.codec.audio;

/**
 * Parameters of an audio encoder or decoder: sample rate, channel count, bitrate (bit/s, 0 for
 * the coder's default) and the encoder's bitrate mode (0 for constant bitrate).
 */
public class AudioSettings {

    /**
     * These defaults (44100 Hz, stereo, default bitrate, constant bitrate) are what the
     * no-argument constructor yields.
     */
    private int sampleRate = 44100;
    private int channels = 2;
    private int bitrate = 0;
    private int bitrateMode = 0;

    public AudioSettings() {
    }

    /**
     * bitrateMode keeps its default of 0 here, which means constant bitrate.
     */
    public AudioSettings(int sampleRate, int channels, int bitrate) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitrate = bitrate;
    }

    /**
     * This chains to the three-argument constructor first, so only bitrateMode is set here.
     */
    public AudioSettings(int sampleRate, int channels, int bitrate, int bitrateMode) {
        this(sampleRate, channels, bitrate);
        this.bitrateMode = bitrateMode;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrateMode() {
        return bitrateMode;
    }

    public void setBitrateMode(int bitrateMode) {
        this.bitrateMode = bitrateMode;
    }

    @Override
    public String toString() {
        return "AudioSettings [sampleRate=" + sampleRate + ", channels=" + channels + ", bitrate=" + bitrate
                + ", bitrateMode=" + bitrateMode + "]";
    }
}
