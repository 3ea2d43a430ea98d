/*
 * Holds the settings an encoder is built from: codec name, time base, frame size, rate control,
 * threading, slicing and quality values. Many fields start from values read from Settings when
 * each instance is created. Every constructor runs the six-argument one first, which clamps the
 * frame size through setResolution and only then derives the bitrate threshold from it. The longer
 * constructors then overwrite resampleFmtOnly and priority. After construction, setters change
 * single fields, and applyGopSize fills the GOP size only while it is still unset.
 */
package com.norvanix.media.transcoder;

import com.norvanix.media.utils.AVRational;
import com.norvanix.sdk.setting.Settings;

/**
 * Encoder configuration VO class
 */
public class EncoderConfig {
    /**
     * Lower bounds applied by setResolution. A smaller requested size is raised to these before
     * the even rounding, and since both are even the rounding never takes a size below them.
     */
    public static final int MIN_WIDTH = 160;
    public static final int MIN_HEIGHT = 120;

    /**
     * Ratios 1/1000 and 1/90000, which as time bases count in thousandths of a second and in 90
     * kHz ticks.
     */
    public static final AVRational SEC_AV_RATIONAL = new AVRational(1, 1000);
    public static final AVRational SAMPLE_AV_RATIONAL = new AVRational(1, 90000);

    private String codec;
    private AVRational rational;
    private int width;
    private int height;
    /**
     * The constructor sets this to width * height * 3 from the clamped size, for example 640x480
     * gives 921600. Only setBitrateThreshold applies the 100_000_000 cap.
     */
    private int bitrateThreshold;
    /**
     * Like the other Settings-based fields, this is read once per instance, before the constructor
     * body runs.
     */
    private int crf = Settings.VIDEO_ENCODING_QUALITY.getValue();
    private int mpi = 1;
    private int profile;
    private int level;
    private int sliceCount;
    private int sliceSize;
    private boolean resample;

    /**
     * The base constructor resets this to false, so the longer constructors must assign it after
     * delegating.
     */
    public boolean resampleFmtOnly;
    public int secondThreadThreshold = Settings.VIDEO_ENCODER_SECOND_THREAD_THRESHOLD.getValue();

    public int maxThreads = Settings.VIDEO_ENCODER_MAX_THREADS.getValue();

    /**
     * setPreset only replaces this with one of its listed names, so the value is always one of
     * them.
     */
    private String preset = "ultrafast";

    private boolean debug;

    private int rcBufferSize = Settings.H264_ENCODER_RC_BUFFER_SIZE.getValue();
    private boolean cacheKlazz = Settings.JNI_CACHE_CLASS.getValue();
    private String priority;

    private int qmin = Settings.MPEG1_QMIN.getValue();
    private int qmax = Settings.MPEG1_QMAX.getValue();
    private int trellis = Settings.MPEG1_TRELLIS.getValue();

    /**
     * Zero means no GOP size has been chosen yet, which is the state applyGopSize checks for.
     */
    private int gopSize = 0;


    public EncoderConfig(String codec, AVRational rational, int width, int height, boolean resample, boolean debug) {
        this.codec = codec;
        this.rational = rational;
        setResolution(width, height);
        // This uses the already clamped size, so a request of 100x100 becomes 160x120 and gives
        // 160 * 120 * 3 = 57600.
        bitrateThreshold = this.width * this.height * 3;
        this.resample = resample;
        this.resampleFmtOnly = false;
        this.debug = debug;
        // The priority comes from Settings here, and the eight-argument constructor overwrites it
        // afterwards.
        priority = Settings.ENCODER_PRIOTIRY.getValue();
    }

    public EncoderConfig(String codec, AVRational rational, int width, int height, boolean resample, boolean resampleFmtOnly, boolean debug) {
        this(codec, rational, width, height, resample, debug);
        this.resampleFmtOnly = resampleFmtOnly;
    }

    public EncoderConfig(String codec, AVRational rational, int width, int height, boolean resample, boolean resampleFmtOnly, boolean debug, String priority) {
        this(codec, rational, width, height, resample, debug);
        this.resampleFmtOnly = resampleFmtOnly;
        this.priority = priority;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public AVRational getRational() {
        return rational;
    }

    public void setRational(AVRational rational) {
        this.rational = rational;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Later calls change the size but leave the bitrate threshold at the value derived at
     * construction.
     */
    public void setResolution(int width, int height) {
        this.width = Math.max(width, MIN_WIDTH);
        this.height = Math.max(height, MIN_HEIGHT);

        // Odd sizes are rounded down by one, so a request of 641x481 becomes 640x480.
        this.width = (this.width & 1) != 0 ? this.width - 1 : this.width;
        this.height = (this.height & 1) != 0 ? this.height - 1 : this.height;
    }

    public int getMpi() {
        return mpi;
    }

    public void setMpi(int mpi) {
        this.mpi = mpi;
    }

    public int getProfile() {
        return profile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSliceCount() {
        return sliceCount;
    }

    public void setSliceCount(int sliceCount) {
        this.sliceCount = sliceCount;
    }

    public int getSliceSize() {
        return sliceSize;
    }

    public void setSliceSize(int sliceSize) {
        this.sliceSize = sliceSize;
    }

    public boolean isResample() {
        return resample;
    }

    public void setResample(boolean resample) {
        this.resample = resample;
    }

    public int getQmin() {
        return qmin;
    }

    public void setQmin(int qmin) {
        this.qmin = qmin;
    }

    public int getQmax() {
        return qmax;
    }

    public void setQmax(int qmax) {
        this.qmax = qmax;
    }

    public int getTrellis() {
        return trellis;
    }

    public void setTrellis(int trellis) {
        this.trellis = trellis;
    }

    public int getGopSize() {
        return gopSize;
    }

    public void setGopSize(int gopSize) {
        this.gopSize = gopSize;
    }

    /**
     * This only takes effect while gopSize is 0, so a value already set through setGopSize wins.
     * Passing 0 leaves the size unset.
     */
    public void applyGopSize(int gopSize) {
        if (this.gopSize == 0) {
            this.gopSize = gopSize;
        }
    }

    public int getBitrateThreshold() {
        return bitrateThreshold;
    }

    public void setBitrateThreshold(int bitrateThreshold) {
        // Negative values and values above 100_000_000 both become 100_000_000. For example, -1
        // gives 100_000_000, and 5_000_000 is kept.
        this.bitrateThreshold = bitrateThreshold > 100_000_000 || bitrateThreshold < 0 ? 100_000_000 : bitrateThreshold;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getCrf() {
        return crf;
    }

    public void setCrf(int crf) {
        this.crf = crf;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getPreset() {
        return preset;
    }

    public int getRcBufferSize() {
        return rcBufferSize;
    }

    public void setRcBufferSize(int rcBufferSize) {
        this.rcBufferSize = rcBufferSize;
    }

    /**
     * The match is case-sensitive against the ten names. Null or any other string is ignored, and
     * the current preset is kept.
     */
    public void setPreset(String preset) {
        if (preset == null) {
            return;
        }

        switch (preset) {
            case "ultrafast":
            case "superfast":
            case "veryfast":
            case "faster":
            case "fast":
            case "medium":
            case "slow":
            case "slower":
            case "veryslow":
            case "placebo":
                this.preset = preset;
                break;
        }
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    @Override
    public String toString() {
        // The string covers most fields for logging, but resampleFmtOnly and maxThreads are not
        // included.
        return "EncoderConfig{" +
                "codec='" + codec + '\'' +
                ", rational=" + rational +
                ", width=" + width +
                ", height=" + height +
                ", bitrateThreshold=" + bitrateThreshold +
                ", crf=" + crf +
                ", mpi=" + mpi +
                ", profile=" + profile +
                ", level=" + level +
                ", sliceCount=" + sliceCount +
                ", sliceSize=" + sliceSize +
                ", resample=" + resample +
                ", secondThreadThreshold=" + secondThreadThreshold +
                ", debug=" + debug +
                ", qmin=" + qmin +
                ", qmax=" + qmax +
                ", trellis=" + trellis +
                ", gopSize=" + gopSize +
                ", priority=" + priority +
                ", preset=" + preset +
                ", rcBufferSize=" + rcBufferSize +
                '}';
    }
}
