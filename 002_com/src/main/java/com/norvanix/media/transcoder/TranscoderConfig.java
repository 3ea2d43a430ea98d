/*
 * Holds the parameters of one transcode from a source codec to a target codec. The full
 * constructor sets everything except profile and level, and the short one fixes both time bases to
 * the shared 1/90000 constant with resampling off. After construction only width, height, profile
 * and level can change. Profile and level start at 0, have setters but no getters, and in this
 * class they are read only by toString.
 */
package com.norvanix.media.transcoder;

import com.norvanix.media.utils.AVRational;

/**
 * Parameters of a one-step video transcoder (decode from one codec, encode to another), read by
 * the native open() of FFTranscoder and IPPTranscoder.
 */
public class TranscoderConfig {

    /**
     * A single shared instance that the short constructor uses for both time bases, so both
     * configs built that way point to the same object; 1/90000 means one tick every 1/90000 of a
     * second.
     */
    public static final AVRational SAMPLE_AV_RATIONAL = new AVRational(1, 90000);

    private String from;
    private String to;
    private AVRational rationalFrom;
    private AVRational rationalTo;
    private int width;
    private int height;
    /** minimum picture interval */
    private int mpi;
    private boolean resample;
    /** H.264 profile_idc and level_idc of the target, 0 for the encoder's choice */
    private int profile;
    private int level;

    /**
     * Profile and level are not parameters here, so they keep their default of 0 until setProfile
     * or setLevel is called.
     */
    public TranscoderConfig(String from, String to, AVRational rationalFrom, AVRational rationalTo, int width, int height,
            int mpi, boolean resample) {
        this.from = from;
        this.to = to;
        this.rationalFrom = rationalFrom;
        this.rationalTo = rationalTo;
        this.width = width;
        this.height = height;
        this.mpi = mpi;
        this.resample = resample;
    }

    /**
     * Both time bases 1/90000, no resampling.
     */
    public TranscoderConfig(String from, String to, int width, int height, int mpi) {
        // rationalFrom and rationalTo both end up pointing to the same SAMPLE_AV_RATIONAL object.
        this(from, to, SAMPLE_AV_RATIONAL, SAMPLE_AV_RATIONAL, width, height, mpi, false);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public AVRational getRationalFrom() {
        return rationalFrom;
    }

    public AVRational getRationalTo() {
        return rationalTo;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Width and height are the only fields given at construction that can change later; from, to,
     * the time bases, mpi and resample stay fixed.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMpi() {
        return mpi;
    }

    public boolean isResample() {
        return resample;
    }

    /**
     * There is no getter for this, so only toString shows the value once it is set.
     */
    public void setProfile(int profile) {
        this.profile = profile;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "TranscoderConfig [from=" + from + ", to=" + to + ", width=" + width + ", height=" + height + ", mpi="
                + mpi + ", resample=" + resample + ", profile=" + profile + ", level=" + level + "]";
    }
}
