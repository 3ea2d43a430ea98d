/*
 * Mutable holder of video encoding settings, including codec, size, profile, level, extradata,
 * bitrate, quality, GOP, fps, preset and watermark, plus two static helpers that fit a source
 * resolution to a target. Equality and hashing depend on a process-wide setting: when it is on,
 * width is left out, so configs that differ only in width compare equal. Equality also ignores
 * codecObj, timeBase and extradata. Setting the codec derives both the codec name and the time
 * base from the codec object.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.video.VideoResolution;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.utils.AVRational;
import com.norvanix.sdk.setting.Settings;

import java.util.Arrays;
import java.util.Objects;

/**
 * Holds video codec configuration parameters
 */
public class VideoConfig {

    /**
     * Read once when the class loads, so a later change to the setting does not affect equals or
     * hashCode; the Boolean is unboxed on every call.
     */
    public static final Boolean PRESERVE_ASPECT_RATIO = Settings.VIDEO_TRANSCODER_PRESERVE_ASPECT_RATIO.getValue();

    /**
     * Codec name
     */
    private String codec;

    /**
     * Video codec object
     */
    protected AudioCodec codecObj;

    /**
     * Time base for current video stream
     */
    private AVRational timeBase;

    /**
     * Frame width, pixels
     */
    protected int width;

    /**
     * Frame height, pixels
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
     * Current stream extradata
     */
    protected byte[] extradata = new byte[0];

    /**
     * RTP packetization mode.
     * By default, 0 (Single NAL Unit Mode) is used
     */
    protected int packetizationMode = 0;

    /**
     * Video bitrate for current stream
     */
    protected long bitrate;

    /**
     * Encoding quality value
     */
    protected int quality;

    /**
     * Should video be resampled if it's not fits frame size for encoded stream.
     * <p>
     * Default value: false
     */
    protected boolean resample = false;

    /**
     * Encoder priority for transcoding video
     */
    protected String encoderPriority;

    /**
     * Key frame rate
     */
    protected Integer gopSize;
    /**
     * Frame rate per second
     */
    protected Integer fps;
    /**
     * Transcoding speed preset name
     */
    protected String preset;

    protected String watermark;

    protected VideoConfig() {

    }

    /**
     * The codec must not be null, because setCodec calls methods on it.
     */
    public VideoConfig(AudioCodec codecObj) {
        setCodec(codecObj);
    }

    public AudioCodec getCodec() {
        return codecObj;
    }

    public void setCodec(AudioCodec codecObj) {
        // The name is copied here and then used by equals and hashCode in place of the codec
        // object itself.
        this.codecObj = codecObj;
        this.codec = codecObj.getName();
        // The time base is 1 over the codec's sample rate; for example, a rate of 90000 gives
        // 1/90000.
        this.timeBase = new AVRational(1, codecObj.getSampleRate());
    }

    public AVRational getTimeBase() {
        return timeBase;
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        this.width = videoResolution.getWidth();
        this.height = videoResolution.getHeight();
    }

    /**
     * A new VideoResolution is built from the current width and height on every call.
     */
    public VideoResolution getVideoResolution() {
        return new VideoResolution(width, height);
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

    public byte[] getExtradata() {
        return extradata;
    }

    public void setExtradata(byte[] extradata) {
        this.extradata = extradata;
    }

    /**
     * Returns true when extradata holds at least one byte. This relies on extradata being
     * non-null, which the empty-array default provides until a setter replaces it.
     */
    public boolean hasSpropParameterSets() {
        return extradata.length > 0;
    }

    public int getPacketizationMode() {
        return packetizationMode;
    }

    public void setPacketizationMode(int packetizationMode) {
        this.packetizationMode = packetizationMode;
    }

    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public boolean isResample() {
        return resample;
    }

    public void setResample(boolean resample) {
        this.resample = resample;
    }

    public String getEncoderPriority() {
        return encoderPriority;
    }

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
     * Keeps the target height and ignores the target width, deriving the new width from the source
     * aspect ratio and rounding it down to an even number. Example: 1920x1080 scaled to height 480
     * gives a ratio of 1.777…, a width of 853.33 that rounds to 853, which is odd and becomes 852,
     * so the result is 852x480.
     */
    public static VideoResolution scale(VideoResolution source, VideoResolution to) {
        double ratio = ((double) source.getWidth()) / source.getHeight();
        int resultingWidth = (int) Math.round(to.getHeight() * ratio);
        if (resultingWidth % 2 > 0) {
            // do not use odd resolutions for resampling
            resultingWidth--;
        }
        return new VideoResolution(resultingWidth, to.getHeight());
    }

    /**
     * Unlike scale, this falls back to the target width when the target height is zero, and
     * returns 0x0 when both are zero. The derived dimension is always forced even.
     */
    public static VideoResolution fullScale(VideoResolution source, VideoResolution to) {
        int resultingWidth = 0;
        int resultingHeight = 0;

        // A non-zero target height takes priority over the target width.
        if (to.getHeight() != 0) {
            double ratio = ((double) source.getWidth()) / source.getHeight();
            resultingHeight = to.getHeight();
            resultingWidth = (int) Math.round(to.getHeight() * ratio);
            if (resultingWidth % 2 > 0) {
                // do not use odd resolutions for resampling
                resultingWidth--;
            }
        } else if (to.getWidth() != 0) {
            // Example: source 1280x720 with target 0x500 gives a ratio of 0.5625 and a height of
            // 281.25, which rounds to 281, is odd and becomes 280, so the result is 500x280.
            double ratio = ((double) source.getHeight()) / source.getWidth();
            resultingWidth = to.getWidth();
            resultingHeight = (int) Math.round(to.getWidth() * ratio);
            if (resultingHeight % 2 > 0) {
                // do not use odd resolutions for resampling
                resultingHeight--;
            }
        }
        return new VideoResolution(resultingWidth, resultingHeight);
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
        // With PRESERVE_ASPECT_RATIO on, only height is compared, so 1280x720 and 960x720 match;
        // otherwise both dimensions must match. Fields outside this expression, such as codecObj,
        // timeBase and extradata, do not affect equality.
        return ((PRESERVE_ASPECT_RATIO) ? height == that.height : width == that.width && height == that.height)
                && profile == that.profile && level == that.level && packetizationMode == that.packetizationMode && bitrate == that.bitrate && quality == that.quality && resample == that.resample && Objects.equals(codec, that.codec) && Objects.equals(encoderPriority, that.encoderPriority) && Objects.equals(gopSize, that.gopSize) && Objects.equals(fps, that.fps) && Objects.equals(preset, that.preset) && Objects.equals(watermark, that.watermark);
    }

    @Override
    public int hashCode() {
        // The hash leaves out width under the same flag as equals, so configs that compare equal
        // always hash alike.
        if (PRESERVE_ASPECT_RATIO) {
            return Objects.hash(codec, height, profile, level, packetizationMode, bitrate, quality, resample, encoderPriority, gopSize, fps, preset, watermark);
        }
        return Objects.hash(codec, width, height, profile, level, packetizationMode, bitrate, quality, resample, encoderPriority, gopSize, fps, preset, watermark);
    }

    @Override
    public String toString() {
        // The string includes extradata bytes and the time base, but not the watermark.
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
