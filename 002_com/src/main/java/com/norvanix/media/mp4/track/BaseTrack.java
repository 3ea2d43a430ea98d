/*
 * Base for the audio and video tracks: from a MovieTrack it builds the per-sample durations,
 * lazily read sample wrappers and edit-list entries that Mp4Track exposes. The constructor keeps
 * only samples whose video flag matches getType, preloads those inside a configured start window
 * and wraps each edit list entry. The accessors return these stored structures and read the track
 * id and tnam names from the trak box. Subclasses supply the media type and their codec config.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.AacConfig;
import com.norvanix.media.mp4.container.AvcConfig;
import com.norvanix.media.mp4.container.Mp4TrackEdit;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.mp4.box.EditBox;
import com.norvanix.media.mp4.box.EditListAtom;
import com.norvanix.media.mp4.box.UdtaBox;
import com.norvanix.media.mp4.atom.TrackNameAtom;
import com.norvanix.media.mp4.edit.model.Mp4Sample;
import com.norvanix.media.mp4.edit.movie.MovieTrack;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTrack implements Mp4Track {
    private static final Logger LOG = LoggerFactory.getLogger(BaseTrack.class);
    protected final MovieTrack movieTrack;
    private final long[] timestamps;
    private final List<Mp4TrackSample> samples;
    protected final List<Mp4TrackEdit> seekPoints;

    public BaseTrack(MovieTrack track) {
        this.movieTrack = track;
        // getType runs here before subclass fields are assigned, so overrides must return a value
        // without using their own fields.
        boolean mediaType = getType().equals(MediaType.VIDEO);
        int sampleCount = 0;
        for (Mp4Sample sample : track.getTrackBox().getSamples()) {
            if (sample.isVideo() == mediaType) {
                sampleCount++;
            }
        }
        // Sized by the number of samples of this track's media type.
        this.timestamps = new long[sampleCount];
        this.samples = new ArrayList<>(timestamps.length);
        // A value of zero or less turns preloading off.
        int bufferMs = Settings.VOD_MP4_CONTAINER_NEW_BUFFER_MS.getValue().intValue();
        int sampleNum = 0;
        for (Mp4Sample sample : track.getTrackBox().getSamples()) {
            if (sample.isVideo() == mediaType) {
                // Preload samples inside the initial buffer window; stop preloading after the first read failure
                if (bufferMs > 0 && sample.getTimestampMs() < bufferMs) {
                    try {
                        sample.getBytes();
                    } catch (IOException e) {
                        LOG.warn("Failed to buffer sample " + sample, e);
                        // Lowering the window to the failing sample's time leaves only
                        // earlier-stamped samples to preload: a failure at 800 ms in a 2000 ms
                        // window stops reads for 800 ms and later.
                        bufferMs = sample.getTimestampMs();
                    }
                }
                // Despite the field name, each slot holds that sample's duration in media ticks,
                // in sample order.
                timestamps[sampleNum] = sample.getDurationTicks();
                samples.add(new Mp4TrackSample() {
                    @Override
                    public ByteBuffer getByteBuffer() {
                        try {
                            // The bytes are read on every call, and a read error is logged and
                            // yields null, so callers must handle a null buffer.
                            return ByteBuffer.wrap(sample.getBytes());
                        } catch (IOException e) {
                            LOG.error("Failed to read sample", e);
                        }
                        return null;
                    }

                    @Override
                    public long getSize() {
                        return sample.getSize();
                    }

                    @Override
                    public void release() {
                        // Nulling the sample's bytes lets that array be freed once the caller is
                        // done with it.
                        sample.setBytes(null);
                    }
                });
                sampleNum++;
            }
        }
        EditBox editBox = track.getTrackBox().getEditBox();
        // A track without an edit box gets an empty edit list.
        List<EditListAtom.EditListEntry> editListEntries = editBox != null ? editBox.getEditList().getEntryList() : Collections.emptyList();
        this.seekPoints = new ArrayList<>(editListEntries.size());
        for (EditListAtom.EditListEntry entry : editListEntries) {
            seekPoints.add(new Mp4TrackEdit() {
                @Override
                public long getTimeScale() {
                    return track.getMediaHeaderBox().getTimescale();
                }

                @Override
                public double getSegmentDuration() {
                    // The entry duration is divided by 1000, so 5000 becomes 5.0. Media time and
                    // rate pass through unchanged, and the timescale comes from the media header.
                    return entry.getDuration() / 1000d;
                }

                @Override
                public long getMediaTime() {
                    return entry.getMediaTime();
                }

                @Override
                public double getMediaRate() {
                    return entry.getMediaRate();
                }
            });
        }
    }

    public MovieTrack getMovieTrack() {
        return movieTrack;
    }

    public long getTrackId() {
        return movieTrack.getTrak().getTkhd().getTrackId();
    }

    /**
     * The writer of several streams names each track in its tnam box: the title holds the stream
     * name, the alternative title the media session id. Both are null without that box.
     */
    public String getMediaSessionId() {
        TrackNameAtom name = getTrackNameAtom();
        return name != null ? name.getAlternativeTitle() : null;
    }

    public String getStreamName() {
        TrackNameAtom name = getTrackNameAtom();
        return name != null ? name.getTitle() : null;
    }

    private TrackNameAtom getTrackNameAtom() {
        UdtaBox udta = movieTrack.getTrak().getUdta();
        return udta != null ? udta.getTrackName() : null;
    }

    @Override
    public List<Mp4TrackEdit> getEdits() {
        return seekPoints;
    }

    /**
     * Returns the array itself, so a caller's changes show in the track.
     */
    @Override
    public long[] getSampleDurations() {
        return timestamps;
    }

    @Override
    public List<Mp4TrackSample> getSamples() {
        return samples;
    }

    @Override
    public long getTimescale2() {
        return movieTrack.getMediaHeaderBox().getTimescale();
    }

    /**
     * These defaults are null, and AudioTrack and VideoTrack each override the one for their own
     * media.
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
