/*
 * Checks changeLevel on profiles from the no-argument constructor: a 352x288 request at 15 fps is
 * expected to give level 1.2, and a 352x286 size that no table row fits is expected to give level
 * 1.
 */
package com.norvanix.media.h264;

import com.norvanix.media.codec2.VideoResolution;

import org.junit.Assert;
import org.junit.Test;

public class H264ProfileTest {

    /**
     * check CIF
     */
    @Test
    public void testChangeLevelCif() {
        H264Profile profile = new H264Profile();

        profile.changeLevel(new VideoResolution(352, 288),15);
        Assert.assertEquals(profile.getLevel(), H264Profile.LEVEL_1_2);
    }

    /**
     * check unsupported
     */
    @Test
    public void testChangeLevelNonStandardSize() {
        H264Profile profile = new H264Profile();

        profile.changeLevel(new VideoResolution(352, 286),15);
        Assert.assertEquals(profile.getLevel(), H264Profile.LEVEL_1);
    }
}
