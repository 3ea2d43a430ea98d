package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.utils.AVRational;
import com.norvanix.sdk.setting.Settings;

import java.util.Arrays;
import java.util.Objects;

/**
 * Encoder settings for one video output; equals and hashCode decide whether two outputs can share
 * a configuration, so fields left out of them (time base, extradata, codec object) never make two
 * configs differ.
 */
public class VideoConfig {

    /**
     * Read once at class load; changing the setting later does not change how existing or new
     * configs compare.
     */
    public static final Boolean PRESERVE_ASPECT_RATIO = Settings.VIDEO_TRANSCODER_PRESERVE_ASPECT_RATIO.getValue();

    /**
     * Video codec name
     */
    private String codec;

    protected Codec codecObj;

    /**
     * Stream time base
     */
    private AVRational timeBase;

    /**
     * Video frame width (in pixels)
     */
    protected int width;

    /**
     * Video frame height (in pixels)
     */
    protected int height;

    /**
     * Codec profile
     */
    protected int profile;

    /**
     * Codec level
     */
    protected int level;

    /**
     * Extra data
     */
    protected byte[] extradata = new byte[0];

    /**
     * H.264 packetization mode
     */
    protected int packetizationMode = 0;

    /**
     * Video bitrate
     */
    protected long bitrate;

    /**
     * Video quality
     */
    protected int quality;

    /**
     * Resample input
     */
    protected boolean resample = false;

    /**
     * Encoder priority
     */
    protected String encoderPriority;

    /**
     * GOP (Group of pictures) size
     */
    protected Integer gopSize;

    /**
     * FPS (Frames per second)
     */
    protected Integer fps;

    /**
     * Encoder preset
     */
    protected String preset;

    /**
     * Image to overlay
     */
    protected String watermark;

    /**
     * Default constructor
     */
    protected VideoConfig() {
    }

    /**
     * Constructor
     * @param codec video codec
     */
    public VideoConfig(Codec codec) {
        // The codec must be non-null, because setCodec dereferences it to get the name and clock
        // rate.
        setCodec(codec);
    }

    /**
     * Get codec
     * @return codec
     */
    public Codec getCodec() {
        return codecObj;
    }

    /**
     * Set codec
     * @param codec codec
     */
    public void setCodec(Codec codec) {
        // Keeps the codec object, its name and the time base in step; the name is what equals and
        // hashCode compare.
        this.codecObj = codec;
        this.codec = codec.getName();
        // The time base is one tick of the codec clock, for example 1/90000 for a 90000 Hz video
        // clock.
        timeBase = new AVRational(1, codec.getSampleRate());
    }

    /**
     * Get time base
     * @return time base
     */
    public AVRational getTimeBase() {
        return timeBase;
    }

    /**
     * Set video frame size
     * @param videoResolution size
     */
    public void setVideoResolution(VideoResolution videoResolution) {
        width = videoResolution.getWidth();
        height = videoResolution.getHeight();
    }

    /**
     * Get size
     * @return size
     */
    public VideoResolution getVideoResolution() {
        return new VideoResolution(width, height);
    }

    /**
     * Get frame width
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set frame width
     * @param width width in pixels
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Get frame height
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set frame height
     * @param height height in pixels
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Get codec profile
     * @return codec profile
     */
    public int getProfile() {
        return profile;
    }

    /**
     * Set codec profile
     * @param profile codec profile
     */
    public void setProfile(int profile) {
        this.profile = profile;
    }

    /**
     * Get codec level
     * @return codec level
     */
    public int getLevel() {
        return level;
    }

    /**
     * Set codec level
     * @param level codec level
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Get codec extra data
     * @return extradata
     */
    public byte[] getExtradata() {
        return extradata;
    }

    /**
     * Set codec extra data
     * @param extradata extradata
     */
    public void setExtradata(byte[] extradata) {
        this.extradata = extradata;
    }

    /**
     * True whenever any extradata has been set; the bytes themselves are not inspected.
     */
    public boolean hasSpropParameterSets()
    {
        // Relies on extradata never being null, so setExtradata(null) would make this throw.
        return extradata.length > 0;
    }

    /**
     * Get H.264 packetization mode
     * @return packetization mode
     */
    public int getPacketizationMode() {
        return packetizationMode;
    }

    /**
     * Set H.264 packetization mode
     * @param packetizationMode packetization mode
     */
    public void setPacketizationMode(int packetizationMode) {
        this.packetizationMode = packetizationMode;
    }

    /**
     * Get video stream bitrate
     * @return bitrate
     */
    public long getBitrate() {
        return bitrate;
    }

    /**
     * Set video stream bitrate
     * @param bitrate bitrate
     */
    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Get video quality
     *
     * @return quality
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Set video quality
     *
     * @param quality quality
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Get frame resample status
     *
     * @return true if input frame needs to be resampled
     */
    public boolean isResample() {
        return resample;
    }

    /**
     * Set frame resample status
     *
     * @param resample resample status
     */
    public void setResample(boolean resample) {
        this.resample = resample;
    }

    /**
     * Get encoder priority
     *
     * @return encoder priority
     */
    public String getEncoderPriority() {
        return encoderPriority;
    }

    /**
     * Set encoder priority
     *
     * @param encoderPriority encoder priority
     */
    public void setEncoderPriority(String encoderPriority) {
        this.encoderPriority = encoderPriority;
    }

    public Integer getGopSize() {
        return gopSize;
    }

    public void setGopSize(Integer gopSize) {
        this.gopSize = gopSize;
    }

    public Integer getFps() {
        return fps;
    }

    public void setFps(Integer fps) {
        this.fps = fps;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    /**
     * Scale image resolution by height; save aspect ratio
     *
     * @param curr current image resolution
     * @param next target image resolution
     *
     * @return resampled image resolution
     */
    public static VideoResolution scale(VideoResolution curr, VideoResolution next) {
        // Keeps the source width to height ratio, for example 640x480 scaled to height 360 gives
        // 360 * 1.333 = 480.
        double k = (curr.getWidth() * 1.0D) / (curr.getHeight() * 1.0D);
        int width = (int) Math.round(next.getHeight() * k);
        // Rounds an odd width down to even, for example 640x360 to height 480 gives 853.3, which
        // becomes 853 and then 852. A zero source height makes the ratio infinite or NaN.
        if (width % 2 > 0)
            width -= 1;

        return new VideoResolution(width, next.getHeight());
    }

    /**
     * Scale image resolution by height or width; save aspect ratio
     *
     * @param curr current image resolution
     * @param next target image resolution
     *
     * @return resampled image resolution
     */
    public static VideoResolution fullScale(VideoResolution curr, VideoResolution next) {
        int outputWidth = 0;
        int outputHeight = 0;
        // Height takes priority: width is used only when the target height is 0, and a 0x0 target
        // gives 0x0.
        if (next.getHeight() != 0) {
            /* resize by height */
            double k = (curr.getWidth() * 1.0D) / (curr.getHeight() * 1.0D);
            outputHeight = next.getHeight();
            // For example 1280x720 to height 480 gives round(853.33) = 853, trimmed to 852.
            outputWidth = (int) Math.round(next.getHeight() * k);
            if (outputWidth % 2 > 0) {
                outputWidth -= 1;
            }
        } else if (next.getWidth() != 0) {
            /* resize by width */
            double k = (curr.getHeight() * 1.0D) / (curr.getWidth() * 1.0D);
            outputWidth = next.getWidth();
            // For example 1280x720 to width 640 gives height 360, which is already even and so
            // left as is.
            outputHeight = (int) Math.round(next.getWidth() * k);
            if (outputHeight % 2 > 0) {
                outputHeight -= 1;
            }
        }

        return new VideoResolution(outputWidth, outputHeight);
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoConfig that = (VideoConfig) o;
        // With aspect preservation on, width is ignored because it is derived from height, so
        // configs that differ only in width are equal.
        return (PRESERVE_ASPECT_RATIO ? (height == that.height) : (width == that.width && height == that.height)) &&
                profile == that.profile &&
                level == that.level &&
                packetizationMode == that.packetizationMode &&
                bitrate == that.bitrate &&
                quality == that.quality &&
                resample == that.resample &&
                Objects.equals(codec, that.codec) &&
                Objects.equals(encoderPriority, that.encoderPriority) &&
                Objects.equals(gopSize, that.gopSize) &&
                Objects.equals(fps, that.fps) &&
                Objects.equals(preset, that.preset) &&
                Objects.equals(watermark, that.watermark);
    }

    @Override
    public int hashCode() {
        // Must pick the same fields as equals, or equal configs would hash differently.
        if (PRESERVE_ASPECT_RATIO) {
            return Objects.hash(codec, height, profile, level, packetizationMode, bitrate, quality, resample, encoderPriority, gopSize, fps, preset, watermark);
        } else {
            return Objects.hash(codec, width, height, profile, level, packetizationMode, bitrate, quality, resample, encoderPriority, gopSize, fps, preset, watermark);
        }
    }

    @Override
    public String toString() {
        // The watermark is not printed, although it takes part in equals.
        final StringBuilder sb = new StringBuilder("VideoConfig{");
        sb.append("codec='").append(codec).append('\'');
        sb.append(", codecObj=").append(codecObj);
        sb.append(", timeBase=").append(timeBase);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", profile=").append(profile);
        sb.append(", level=").append(level);
        sb.append(", extradata=").append(Arrays.toString(extradata));
        sb.append(", packetizationMode=").append(packetizationMode);
        sb.append(", bitrate=").append(bitrate);
        sb.append(", quality=").append(quality);
        sb.append(", resample=").append(resample);
        sb.append(", encoderPriority='").append(encoderPriority).append('\'');
        sb.append(", gopSize=").append(gopSize);
        sb.append(", fps=").append(fps);
        sb.append(", preset='").append(preset).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
