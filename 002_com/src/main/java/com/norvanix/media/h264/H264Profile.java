/*
 * Holds an H.264 profile number, constrained value and level, set from defaults, from a config
 * string decoded by H264ConfigDecoder, or through setters. A static table of level, width, height
 * and maximum frame rate rows is reversed after loading, so the highest level comes first.
 * changeLevel scans that table to pick a level no higher than the current one and shrinks the
 * caller's resolution to the matched row. getResolutions lists the row sizes in the same order,
 * and equals compares all three numbers.
 */
package com.norvanix.media.h264;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.depacketizer.H264ConfigDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>H264 Profile and Level representation</p>
 */
public class H264Profile {
    private static Logger LOG = LoggerFactory.getLogger("_com.norvanix.media.profile." + H264Profile.class.getSimpleName());

    public final static int BASELINE_PROFILE = 66;

    public final static int LEVEL_1 = 10;
    public final static int LEVEL_1_1 = 11;
    public final static int LEVEL_1_2 = 12;
    public final static int LEVEL_1_3 = 13;
    public final static int LEVEL_2 = 20;
    public final static int LEVEL_2_1 = 21;
    public final static int LEVEL_2_2 = 22;
    public final static int LEVEL_3 = 30;

    private int profile;
    private int constrained;
    private int level;

    /**
     * Each row is {level, width, height, max fps}, held as floats so rates such as 30.9 fit;
     * readers cast the first three back to int. Levels 1.2 and 1.3 each have two rows with
     * different sizes.
     */
    private static List<float[]> levelTable = new ArrayList<>();
    static {
        levelTable.add(new float[]{ LEVEL_1, 128, 96, (float) 30.9 });
        levelTable.add(new float[]{ LEVEL_1_1, 176, 144, 15 });
        levelTable.add(new float[]{ LEVEL_1_2, 320, 240, 20 });
        levelTable.add(new float[]{ LEVEL_1_2, 352, 288, (float) 15.2 });
        levelTable.add(new float[]{ LEVEL_1_3, 320, 240, 36 });
        levelTable.add(new float[]{ LEVEL_1_3, 352, 288, 30 });
        levelTable.add(new float[]{ LEVEL_2_2, 640, 480, 15 });
        levelTable.add(new float[]{ LEVEL_3, 704, 576, 25 });

        // After reversal the scan starts at the level 3 704x576 row and ends at level 1; within a
        // level the later-added row comes first, so level 1.3 tries 352x288 before 320x240.
        Collections.reverse(levelTable);
    }

    public H264Profile() {};

    /**
     * Null yields baseline profile 66, constrained 0 and level 1; otherwise bytes 0, 1 and 2 of
     * the decoded config become profile, constrained and level, widened from signed bytes so
     * values above 127 would read negative.
     */
    public H264Profile(String h264Config) {
        if (h264Config == null) {
            // set defaults
            this.profile = 66;
            this.constrained = 0;
            this.level = LEVEL_1;
        } else {
            byte[] profiles = H264ConfigDecoder.decode(h264Config);
            this.profile = profiles[0];
            this.constrained = profiles[1];
            this.level = profiles[2];
        }
    }

    public int getProfile() {
        return profile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public int getConstrained() {
        return constrained;
    }

    public void setConstrained(int constrained) {
        this.constrained = constrained;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * <p>Changes level for h264 profile based on used resolution and framerate.</p>
     *
     * @param resolution used resolution
     * @param frameRate used framerate
     */
    public void changeLevel(VideoResolution resolution, int frameRate) {
        if (LOG.isDebugEnabled()) LOG.info("changeLevel resolution: " + resolution + " frameRate: " + frameRate);

        // Example with level 30 and a 640x480 request at 15 fps: the 704x576 row is too wide, then
        // the level 22 640x480 row fits with 15 >= 15, so level becomes 22 and the resolution
        // stays 640x480. An 800x600 request at 25 fps with level 30 instead matches the first row
        // and is cut to 704x576.
        for (float[] levels : levelTable) {
            int lvl = (int) levels[0];
            int w = (int) levels[1];
            int h = (int) levels[2];
            float fps = levels[3];

            // look for first matching level
            if (lvl <= level
                    && w <= resolution.getWidth()
                    && h <= resolution.getHeight()
                    && fps >= frameRate) {
                // The constrained value is cleared and the caller's VideoResolution is changed in
                // place, so the caller sees the matched size after the call.
                this.level = lvl;
                this.constrained = 0;
                // adjust resolution to the matched level
                resolution.setWidth(w);
                resolution.setHeight(h);
                return;
            }
        }
        // fall back to the lowest level
        this.level = LEVEL_1;
    }

    /**
     * <p>Returns all resolutions from level table in order from greater to less.</p>
     *
     * @return list of available resolutions
     */
    public static List<VideoResolution> getResolutions() {
        // Builds new VideoResolution objects on each call, eight of them, keeping the duplicate
        // 352x288 and 320x240 sizes that appear at two levels.
        List<VideoResolution> resolutionList = new ArrayList<>();

        for (float[] levels : levelTable) {
            resolutionList.add(new VideoResolution((int) levels[1], (int) levels[2]));
        }
        return resolutionList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object target) {
        if (this == target) {
            return true;
        }

        // The exact class check means a subclass instance is never equal to an H264Profile.
        if (target == null || getClass() != target.getClass()) {
            return false;
        }
        H264Profile that = (H264Profile) target;

        if (this.constrained != that.constrained) {
            return false;
        }
        if (this.level != that.level) {
            return false;
        }
        if (this.profile != that.profile) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "H264Profile{" +
                "profile=" + profile +
                ", constrained=" + constrained +
                ", level=" + level +
                '}';
    }
}
