/*
 * Holds a mutable width and height pair with value equality, change-detecting setters and parsing
 * of a comma-separated "WxH" list. The parser falls back to the H.264 level-table resolutions when
 * the text is empty or malformed.
 */
package com.norvanix.media.video;

import com.norvanix.media.h264.H264Profile;
import com.norvanix.media.codec.exception.ResolutionException;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoResolution {

    private final static Logger LOG = LoggerFactory.getLogger("VideoResolution");

    /**
     * A 0x0 instance, for which isEmpty is true.
     */
    public static VideoResolution EMPTY = new VideoResolution(0, 0);
    private int width;
    private int height;

    public final static VideoResolution QVGA = new VideoResolution(320, 240);

    public VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Treats a zero or negative dimension as empty.
     */
    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    /**
     * Rejects only zero dimensions, so negative ones are accepted. Returns true only when the
     * stored size changes: from 640x480, (640, 480) returns false and (1280, 720) returns true.
     */
    public boolean updateIfValid(int width, int height) {
        if (width == 0 || height == 0) {
            return false;
        }

        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            return true;
        }

       return false;
    }

    /**
     * Возвращает true, если размер задан впервые или изменилось соотношение сторон
     */
    public boolean setSizeAndCheckAspect(int width, int height) {
        // The new size is stored whenever it differs, even when false is returned. From 640x480,
        // 1280x960 keeps the ratio and returns false, and 1280x720 returns true; from a zero
        // dimension, any new size returns true.
        boolean changed = false;
        if (this.width != width || this.height != height) {
            if (this.width == 0 || this.height == 0) {
                changed = true;
            } else {
                changed = ((double) this.width / (double) this.height) != ((double) width / (double) height);
            }

            this.width = width;
            this.height = height;
        }

        return changed;
    }

    public String toString() {
        return VideoResolution.class.getSimpleName() + " " + width + "x" + height;
    }

    /**
     * The resolutions of the H.264 level table, greatest first.
     */
    private static List<VideoResolution> defaultResolutions() {
        // Builds a new list on each call by copying every codec2 resolution into this class's
        // type.
        List<VideoResolution> result = new ArrayList<>();
        for (com.norvanix.media.codec2.VideoResolution r : H264Profile.getResolutions()) {
            result.add(new VideoResolution(r.getWidth(), r.getHeight()));
        }
        return result;
    }

    /**
     * Expects text like "640x480,320x240". An entry with an uppercase X, spaces or non-digits
     * makes parsing throw, and then a warning is logged and the whole list is replaced by the
     * defaults, including entries already parsed. So "640X480" and "640x480, 320x240" both yield
     * the defaults.
     */
    public static List<VideoResolution> parseList(final String string) throws ResolutionException {
        if (Strings.isNullOrEmpty(string)) {
            return defaultResolutions();
        } else {
            List<VideoResolution> result = new ArrayList<>();
            try {
                for (String strRes : string.split(",")) {
                    String[] pair = strRes.split("x");
                    int width = Integer.parseInt(pair[0]);
                    int height = Integer.parseInt(pair[1]);
                    result.add(new VideoResolution(width, height));
                }
            } catch (Throwable t) {
                LOG.warn("Can not parse resolutions: " + string);
                result = defaultResolutions();
            }
            return result;
        }
    }

    /**
     * Equal only to another VideoResolution with the same width and height. Because the fields are
     * mutable, changing an instance while it is a hash key breaks later lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoResolution that = (VideoResolution) o;

        if (height != that.height) return false;
        if (width != that.width) return false;

        return true;
    }

    /**
     * For 640x480 this gives 31*640 + 480 = 20320.
     */
    @Override
    public int hashCode() {
        int result = width;
        result = 31 * result + height;
        return result;
    }
}
