/*
 * One edit-list entry of a track: timescale, segment duration, media start time and rate.
 */
package com.norvanix.media.mp4.container;

public interface Mp4TrackEdit {
    long getTimeScale();

    double getSegmentDuration();

    long getMediaTime();

    double getMediaRate();
}
