/*
 * Hands out an MP4 track's samples in order and keeps a running media timestamp in ms. load
 * appends samples, resets the duration index and sets the starting timestamp from the track's edit
 * list; each next removes the head sample and adds its duration, converted from the track
 * timescale to ms.
 */
package com.norvanix.media.vod.track;

import com.norvanix.media.mp4.container.Mp4TrackEdit;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.container.Mp4TrackSample;

import java.util.List;

/**
 * Tracks timeline position
 */
public class FrameQueue {

    private final long timescale;
    private final List<Mp4TrackSample> frames;
    private final Mp4Track source;
    private final long[] sampleSizes;
    private int index = 0;
    private double timestampMs = 0;

    public FrameQueue(final Mp4Track source) {
        this.sampleSizes = source.getSampleDurations();
        this.frames = source.getSamples();
        this.timescale = source.getTimescale2();
        this.source = source;
        load(null);
    }

    public synchronized void load(List<Mp4TrackSample> mp4Track) {
        if (mp4Track != null) {
            frames.addAll(mp4Track);
        }
        index = 0;
        List<Mp4TrackEdit> edits = source.getEdits();

        if (edits != null && !edits.isEmpty()) {
            // With several edits the last one wins, since each pass overwrites timestampMs; a
            // media time of -1 takes the segment duration times 1000 instead.
            for (Mp4TrackEdit edit : edits) {

                if (edit.getMediaTime() == -1) {
                    timestampMs = edit.getSegmentDuration() * 1000.0;
                } else {
                    // Division by the timescale is done in floating point, so fractional seconds are kept:
                    // media time 1500 at timescale 1000 gives 1500 ms.
                    timestampMs = (double) edit.getMediaTime() / timescale * 1000.0;
                }
            }
        }
    }

    public synchronized boolean hasMore() {
        return !frames.isEmpty();
    }

    public synchronized Mp4TrackSample next() {
        // Removes from the front of the list; both streams call hasMore before this.
        final Mp4TrackSample frame = frames.remove(0);
        // A duration of 1024 at timescale 44100 adds about 23.22 ms.
        timestampMs += ((double) sampleSizes[index] / (double) timescale) * 1000;
        index++;
        return frame;
    }

    public synchronized double getTimestampMs() {
        return timestampMs;
    }


}
