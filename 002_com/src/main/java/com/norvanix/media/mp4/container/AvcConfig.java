/*
 * Read-only view of an AVC track's SPS and PPS lists and its NAL length-prefix size minus one.
 */
package com.norvanix.media.mp4.container;

import java.util.List;

public interface AvcConfig {
    List<byte[]> getSequenceParameterSets();

    List<byte[]> getPictureParameterSets();

    int getLengthSizeMinusOne();
}
