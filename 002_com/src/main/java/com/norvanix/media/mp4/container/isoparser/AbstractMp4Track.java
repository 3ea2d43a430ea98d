/*
 * Adapts an mp4parser Track to the Mp4Track interface. The constructor wraps every library Sample
 * and Edit once, up front, in small delegating adapters and keeps them in lists. Later calls
 * return those same lists. Durations and timescale are read from the library track on each call.
 * Both codec-config getters return null here; AudioMp4Track and VideoMp4Track override the one
 * that matches their type.
 */
package com.norvanix.media.mp4.container.isoparser;

import com.norvanix.media.mp4.container.AacConfig;
import com.norvanix.media.mp4.container.AvcConfig;
import com.norvanix.media.mp4.container.Mp4TrackEdit;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.googlecode.mp4parser.authoring.Edit;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMp4Track implements Mp4Track {
    protected final Track track;
    protected final List<Mp4TrackSample> samples;
    protected final List<Mp4TrackEdit> edits;

    public AbstractMp4Track(final Track track) {
        this.track = track;
        List<Sample> netativeSamples = track.getSamples();
        // Sized to the sample count so the wrapping loop adds without resizing; no sample bytes
        // are read here, since each adapter calls asByteBuffer only when getByteBuffer is called.
        this.samples = new ArrayList<Mp4TrackSample>(netativeSamples.size());
        for (final Sample sample : netativeSamples) {
            samples.add(new Mp4TrackSample() {
                @Override
                public ByteBuffer getByteBuffer() {
                    return sample.asByteBuffer();
                }

                @Override
                public long getSize() {
                    return sample.getSize();
                }

                // Nothing is freed; each getByteBuffer call asks the library sample again.
                @Override
                public void release() {
                    //jus nothing
                }
            });
        }

        List<Edit> netativeEdits = track.getEdits();
        // A track without an edit list gets an empty list, so callers never see null from
        // getEdits.
        if (netativeEdits == null) {
            this.edits = new ArrayList<Mp4TrackEdit>();
        } else {
            this.edits = new ArrayList<Mp4TrackEdit>(netativeEdits.size());
            for (final Edit edit : netativeEdits) {
                edits.add(new Mp4TrackEdit() {
                    @Override
                    public long getTimeScale() {
                        return edit.getTimeScale();
                    }

                    @Override
                    public double getSegmentDuration() {
                        return edit.getSegmentDuration();
                    }

                    @Override
                    public long getMediaTime() {
                        return edit.getMediaTime();
                    }

                    @Override
                    public double getMediaRate() {
                        return edit.getMediaRate();
                    }
                });
            }
        }

    }

    @Override
    public List<Mp4TrackEdit> getEdits() {
        // Returns the internal list itself, not a copy.
        return edits;
    }

    @Override
    public long[] getSampleDurations() {
        return track.getSampleDurations();
    }

    @Override
    public List<Mp4TrackSample> getSamples() {
        return samples;
    }

    @Override
    public long getTimescale2() {
        // Timescale of the track's media, in units per second, taken from the track metadata.
        return track.getTrackMetaData().getTimescale();
    }

    /**
     * Null unless a subclass overrides it; callers must check the track type or handle null.
     */
    @Override
    public AacConfig getAudioConfig() {
        return null;
    }

    @Override
    public AvcConfig getVideoConfig() {
        return null;
    }
}
