package com.norvanix.media.transcoder;

import com.norvanix.media.utils.AVRational;

/**
 * Parameters of a one-step video transcoder (decode from one codec, encode to another), read by
 * the native open() of FFTranscoder and IPPTranscoder.
 */
public class TranscoderConfig {

    /**
     * Time base of a 90 kHz clock.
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

    @Override
    public String toString() {
        return "TranscoderConfig [from=" + from + ", to=" + to + ", width=" + width + ", height=" + height + ", mpi="
                + mpi + ", resample=" + resample + "]";
    }
}
