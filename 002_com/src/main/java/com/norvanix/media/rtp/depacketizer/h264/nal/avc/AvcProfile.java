package com.norvanix.media.rtp.depacketizer.h264.nal.avc;

/**
 * Profile, level and picture size that an H.264 sequence parameter set declares.
 */
public class AvcProfile {

    /** profile_idc */
    public final int profile;
    /** level_idc */
    public final int level;
    public final int width;
    public final int height;

    /**
     * All fields are final and set only here, so an instance never changes after construction.
     */
    public AvcProfile(int profile, int level, int width, int height) {
        this.profile = profile;
        this.level = level;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "AvcProfile [profile=" + profile + ", level=" + level + ", " + width + "x" + height + "]";
    }
}
