/*
 * Describes the video part of a stream profile as eleven mutable fields, which callers fill
 * through the constructor or setters, patch with modify, copy with clone and compare with equals
 * and hashCode. modify follows the audio rules: null in the passed profile keeps a field, and the
 * remove sentinel resets it. Equality covers every field, except that width is ignored while
 * PRESERVE_ASPECT_RATIO is true, and codec strings compare case-insensitively with null and empty
 * treated as equal; hashCode is built to agree with both rules.
 */
package com.norvanix.cdn.profile;

import java.io.Serializable;
import java.util.Objects;

public class VideoStreamProfile extends AbstractComponentStreamProfile implements IVideoStreamProfile, Serializable {
    /**
     * Static, so one value governs equality for every instance; resolutionsAreEqual reads it on
     * each comparison rather than per instance.
     */
    public static boolean PRESERVE_ASPECT_RATIO = true;
    /**
     * Fields defaulting to 0 or "" get that value back when modify removes them, and fields
     * defaulting to null get null back, so removal restores each field's default.
     */
    private Integer width = 0;
    private Integer height = 0;
    private Integer gop = null;
    private Integer fps = null;
    private Long bitrate = 0L;
    private String codec = "";
    private String codecImpl = null;
    private Integer quality = 0;
    private Integer profile = null;
    private Integer level = null;
    private String preset = null;

    
    /**
    * Modify this profile parameters by passed values
    * @param p profile with required values
    */
    public void modify(VideoStreamProfile p) {
        // Every field takes one of three paths: null in p keeps it, the sentinel (-1, -1L or "-1")
        // resets it, and anything else is copied. Example: this is 1280x720 and p has width -1,
        // height 1080, rest null; the result is width 0, height 1080. A default-constructed p is
        // not an empty patch, because its width, height, bitrate, codec and quality are non-null
        // and overwrite these fields.
        if (p.width != null) {
            if (p.width.equals(DEFAULT_REMOVE_INT)) {
                width = 0;
            } else {
                width = p.width;
            }
        }
        if (p.height != null) {
            if (p.height.equals(DEFAULT_REMOVE_INT)) {
                height = 0;
            } else {
                height = p.height;
            }
        }
        if (p.gop != null) {
            if (p.gop.equals(DEFAULT_REMOVE_INT)) {
                gop = null;
            } else {
                gop = p.gop;
            }
        }
        if (p.fps != null) {
            if (p.fps.equals(DEFAULT_REMOVE_INT)) {
                fps = null;
            } else {
                fps = p.fps;
            }
        }
        if (p.bitrate != null) {
            if (p.bitrate.equals(DEFAULT_REMOVE_LONG)) {
                bitrate = 0L;
            } else {
                bitrate = p.bitrate;
            }
        }
        if (p.codec != null) {
            if (p.codec.equals(DEFAULT_REMOVE_STRING)) {
                codec = "";
            } else {
                codec = p.codec;
            }
        }
        if (p.codecImpl != null) {
            if (p.codecImpl.equals(DEFAULT_REMOVE_STRING)) {
                codecImpl = null;
            } else {
                codecImpl = p.codecImpl;
            }
        }
        if (p.quality != null) {
            if (p.quality.equals(DEFAULT_REMOVE_INT)) {
                quality = 0;
            } else {
                quality = p.quality;
            }
        }
        if (p.profile != null) {
            if (p.profile.equals(DEFAULT_REMOVE_INT)) {
                profile = null;
            } else {
                profile = p.profile;
            }
        }
        if (p.level != null) {
            if (p.level.equals(DEFAULT_REMOVE_INT)) {
                level = null;
            } else {
                level = p.level;
            }
        }
        if (p.preset != null) {
            if (p.preset.equals(DEFAULT_REMOVE_STRING)) {
                preset = null;
            } else {
                preset = p.preset;
            }
        }
    }

    public VideoStreamProfile() {

    }

    /**
     * profile, level and preset come before quality here, unlike the field order, and clone passes
     * arguments in this same order.
     */
    public VideoStreamProfile(Integer width, Integer height, Integer gop, Integer fps, Long bitrate, String codec, String codecImpl, Integer profile, Integer level, String preset, Integer quality) {
        this.width = width;
        this.height = height;
        this.gop = gop;
        this.fps = fps;
        this.bitrate = bitrate;
        this.codec = codec;
        this.codecImpl = codecImpl;
        this.profile = profile;
        this.level = level;
        this.preset = preset;
        this.quality = quality;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getGop() {
        return gop;
    }

    public void setGop(Integer gop) {
        this.gop = gop;
    }

    public Integer getFps() {
        return fps;
    }

    public void setFps(Integer fps) {
        this.fps = fps;
    }

    public Long getBitrate() {
        return bitrate;
    }

    public void setBitrate(Long bitrate) {
        this.bitrate = bitrate;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getCodecImpl() {
        return codecImpl;
    }

    public void setCodecImpl(String codecImpl) {
        this.codecImpl = codecImpl;
    }

    public Integer getQuality() {
        return quality;
    }

    public void setQuality(Integer quality) {
        this.quality = quality;
    }

    public Integer getProfile() {
        return profile;
    }

    public void setProfile(Integer profile) {
        this.profile = profile;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoStreamProfile that = (VideoStreamProfile) o;
            // preset uses exact Objects.equals, so presets that differ only in case are unequal,
            // unlike codec and codecImpl.
            return  resolutionsAreEqual(that) &&
                    Objects.equals(gop, that.gop) &&
                    Objects.equals(fps, that.fps) &&
                    Objects.equals(bitrate, that.bitrate) &&
                    stringsAreEqual(codec, that.codec) &&
                    stringsAreEqual(codecImpl, that.codecImpl) &&
                    Objects.equals(quality, that.quality) &&
                    Objects.equals(profile, that.profile) &&
                    Objects.equals(level, that.level) &&
                    Objects.equals(preset, that.preset);
    }

    /**
     * With the flag set only heights are compared, so 1280x720 and 960x720 count as equal; with it
     * cleared both dimensions must match.
     */
    private boolean resolutionsAreEqual(VideoStreamProfile that) {
        if (PRESERVE_ASPECT_RATIO) {
            return Objects.equals(height, that.height);
        } else {
            return Objects.equals(width, that.width) && Objects.equals(height, that.height);
        }
    }

    @Override
    public int hashCode() {
        // Leaves out width and hashes codec strings ignoring case, so equal profiles hash alike.
        return Objects.hash(height, gop, fps, bitrate, caseInsensitiveHash(codec), caseInsensitiveHash(codecImpl), quality, profile, level, preset);
    }

    /**
     * Uses String.hashCode's 31-based polynomial but folds each char through upper then lower
     * case; any two chars that equalsIgnoreCase matches fold to the same value, so "H264" and
     * "h264" hash alike. null and "" both give 0, matching stringsAreEqual.
     */
    private static int caseInsensitiveHash(String s) {
        int h = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            }
        }
        return h;
    }

    @Override
    public String toString() {
        return "VIDEO{" +
                "width=" + width +
                ", height=" + height +
                ", gop=" + gop +
                ", fps=" + fps +
                ", bitrate=" + bitrate +
                ", codec='" + codec + '\'' +
                ", codecImpl='" + codecImpl + '\'' +
                ", quality=" + quality +
                ", preset=" + preset +
                ", profile=" + profile +
                ", level=" + level +
                '}';
    }

    /**
     * Arguments follow the constructor's own order, so quality is passed last.
     */
    @Override
    public VideoStreamProfile clone() {
        return new VideoStreamProfile(width, height, gop, fps, bitrate, codec, codecImpl, profile, level, preset, quality);
    }
}
