/*
 * Holds the source and target codec name, sample rate, channel count and bitrate that
 * FFAudioGenericCodec hands to its native open call, plus a target complexity and a debug switch.
 * The codec's channel setters change this object in place, and a cloned codec shares the same
 * instance.
 */
package com.norvanix.media.codec.audio.ffmpeg;

public class FFAudioGenericSettings {
    private String fromCodec;
    private int fromSampleRate;
    private int fromChannels;
    private int fromBitrate;

    private String toCodec;
    private int toSampleRate;
    private int toChannels;
    private int toBitrate;
    private int toComplexity;

    /**
     * Starts true and is left out of toString.
     */
    private boolean debug;

    /**
     * The constructor has no target bitrate parameter, and toComplexity starts at 0.
     */
    public FFAudioGenericSettings(String fromCodec, String toCodec, int fromSampleRate, int toSampleRate, int fromChannels, int toChannels, int fromBitrate) {
        this.fromCodec = fromCodec;
        this.toCodec = toCodec;
        this.fromSampleRate = fromSampleRate;
        this.toSampleRate = toSampleRate;
        this.fromChannels = fromChannels;
        this.toChannels = toChannels;
        this.fromBitrate = fromBitrate;
        // The target bitrate copies the source bitrate, so an input of 64000 also targets 64000
        // until setToBitrate is called.
        this.toBitrate = fromBitrate;
        this.toComplexity = 0;
        this.debug = true;
    }

    public String getFromCodec() {
        return fromCodec;
    }

    public void setFromCodec(String fromCodec) {
        this.fromCodec = fromCodec;
    }

    public int getFromSampleRate() {
        return fromSampleRate;
    }

    public void setFromSampleRate(int fromSampleRate) {
        this.fromSampleRate = fromSampleRate;
    }

    public int getFromChannels() {
        return fromChannels;
    }

    public void setFromChannels(int fromChannels) {
        this.fromChannels = fromChannels;
    }

    public int getFromBitrate() {
        return fromBitrate;
    }

    public void setFromBitrate(int fromBitrate) {
        this.fromBitrate = fromBitrate;
    }

    public String getToCodec() {
        return toCodec;
    }

    public void setToCodec(String toCodec) {
        this.toCodec = toCodec;
    }

    public int getToSampleRate() {
        return toSampleRate;
    }

    public void setToSampleRate(int toSampleRate) {
        this.toSampleRate = toSampleRate;
    }

    public int getToChannels() {
        return toChannels;
    }

    public void setToChannels(int toChannels) {
        this.toChannels = toChannels;
    }

    public int getToBitrate() {
        return toBitrate;
    }

    public void setToBitrate(int toBitrate) {
        this.toBitrate = toBitrate;
    }

    public int getToComplexity() {
        return toComplexity;
    }

    public void setToComplexity(int toComplexity) {
        this.toComplexity = toComplexity;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * This text appears in the codec's init log lines.
     */
    @Override
    public String toString() {
        return "FFAudioGenericSettings{" +
                "fromCodec='" + fromCodec + '\'' +
                ", fromSampleRate=" + fromSampleRate +
                ", fromChannels=" + fromChannels +
                ", fromBitrate=" + fromBitrate +
                ", toCodec='" + toCodec + '\'' +
                ", toSampleRate=" + toSampleRate +
                ", toChannels=" + toChannels +
                ", toBitrate=" + toBitrate +
                ", toComplexity=" + toComplexity +
                '}';
    }
}
