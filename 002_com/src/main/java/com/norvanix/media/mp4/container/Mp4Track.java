/*
 * One audio or video track: its edits, per-sample durations, samples, timescale, and the codec
 * config that matches its type.
 */
package com.norvanix.media.mp4.container;

import java.util.List;

public interface Mp4Track {
    MediaType getType();

    List<Mp4TrackEdit> getEdits();

    long[] getSampleDurations();

    List<Mp4TrackSample> getSamples();

    long getTimescale2();

    AacConfig getAudioConfig();

    AvcConfig getVideoConfig();
}
