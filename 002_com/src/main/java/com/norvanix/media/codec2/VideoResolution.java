/*
 * A mutable width/height pair used for video frame sizes. Callers change the size through setSize
 * or setSizeReportingAspectChange, and each reports a different kind of change. parseList turns a
 * comma-separated "WxH" string into a list and falls back to the H264Profile default list on empty
 * or bad input. equals and hashCode use both dimensions, so instances work as hash keys while they
 * are not mutated.
 */
package com.norvanix.media.codec2;

import com.norvanix.media.codec.exception.ResolutionException;
import com.norvanix.media.h264.H264Profile;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoResolution {
    private static final Logger LOG = LoggerFactory.getLogger("VideoResolution");
    public static VideoResolution EMPTY = new VideoResolution(0,0);
    public static final VideoResolution QVGA = new VideoResolution(320, 240);
    private int width;
    private int height;

    public VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
    public int getWidth() {
        return this.width;
    }
    public int getHeight() {
        return this.height;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    /**
     * A zero or negative dimension on either side counts as empty, so EMPTY (0x0) is empty.
     */
    public boolean isEmpty() { return (width <= 0 || height <= 0);}
    /**
     * Returns true only when at least one dimension actually changed.
     */
    public boolean setSize(int width, int height) {
    	if(this.width != width || this.height != height) {
    		this.width = width;
    		this.height = height;
    		return true;
    	}
    	return false;
    }
    /**
     * Returns true only when the size changes and either the old size had a zero dimension or the
     * width/height ratio differs. For example, 640x480 to 320x240 keeps the 1.333 ratio, so the
     * result is false but the size is still updated. 640x480 to 1280x720 gives true.
     */
    public boolean setSizeReportingAspectChange(int width, int height) {
    	boolean aspectChange = false;
    	if(this.width != width || this.height != height) {
    		if(this.width == 0 || this.height == 0) {
    			aspectChange = true;
    		}else {
    			double myAspect = (double)this.width / (double)this.height;
    			double hisAspect = (double)width / (double)height;
    			// The two ratios are compared as exact doubles, so sizes whose ratios are
    			// mathematically equal but round differently count as a change.
    			if(myAspect != hisAspect) {
    				aspectChange = true;
    			}
    		}
    		this.width = width;
    		this.height = height;
    	}
    	return aspectChange;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(VideoResolution.class.getSimpleName()).append(" ").append(this.width).append("x").append(this.height);
        return builder.toString();
    }

    /**
     * Null or empty input returns the H264Profile defaults. "640x480,320x240" gives two entries.
     * Any malformed chunk, such as a missing "x", a non-number or a space around a number like "
     * 320x240", throws and makes the whole result the defaults, discarding chunks already parsed.
     */
    public static List<VideoResolution> parseList(String clist) throws ResolutionException {
        if(Strings.isNullOrEmpty(clist)) return H264Profile.getResolutions();
        List<VideoResolution> list = new ArrayList<>();
        try {
            String [] chunks_all = clist.split(",");
            for(String s:chunks_all) {
                String[] xy_chunks = s.split("x");
                int i_x = Integer.parseInt(xy_chunks[0]);
                int i_y = Integer.parseInt(xy_chunks[1]);
                list.add(new VideoResolution(i_x,i_y));
            }
        } catch(Throwable t) {
            LOG.warn("Can not parse resolutions: " + clist);
            list = H264Profile.getResolutions();
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoResolution that = (VideoResolution) o;
        return this.height == that.height && this.width == that.width;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination. For example, 320x240 gives 31*320+240 = 10160.
        int result = width;
        result = 31 * result + height;
        return result;
    }
}
