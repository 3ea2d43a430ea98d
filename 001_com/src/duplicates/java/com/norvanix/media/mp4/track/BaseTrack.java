/*
 * Adapts one parsed movie track to the Track2 interface, doing all the work once in the
 * constructor. It scans the movie-wide sample list, keeps the samples whose track id matches,
 * records their file offsets and wraps each in an Mp4TrackSample that reads bytes on demand. It
 * then wraps the track's edit list entries. The getters return these prebuilt collections, and
 * subclasses add the type and codec config.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.AacConfig;
import com.norvanix.media.mp4.container.EditListEntry;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.mp4.container.Track2;
import com.norvanix.media.mp4.container.VideoConfig2;
import com.norvanix.media.mp4.atom.EditBox;
import com.norvanix.media.mp4.atom.EditList;
import com.norvanix.media.mp4.parser.model.MediaSample;
import com.norvanix.media.mp4.parser.model.MovieTrack;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTrack implements Track2 {

    private static final Logger LOG = LoggerFactory.getLogger(BaseTrack.class);

    protected final MovieTrack track;
    /**
     * One slot per entry in the sample size table, filled in scan order, so the number of matching
     * samples must not exceed that table's length or the store throws.
     */
    private final long[] sampleOffsets;
    private final List<Mp4TrackSample> samples;
    protected final List<EditListEntry> editList;

    public BaseTrack(final MovieTrack track) {
        this.track = track;
        sampleOffsets = new long[track.getSampleTable().getSampleSizes().length];
        samples = new ArrayList<>(sampleOffsets.length);
        long id = track.getTrackHeader().getTrackId();
        int index = 0;
        // Samples earlier than this many ms are read into memory up front; a value of zero or less
        // turns buffering off.
        int maxBuffer = Settings.VOD_MP4_CONTAINER_NEW_BUFFER_MS.getValue().intValue();
        for (final MediaSample sample : track.getMovie().getSamples()) {
            if (sample.getTrackId() == id) {
                if (maxBuffer > 0 && sample.getTimeMs() < maxBuffer) {
                    try {
                        //Force reading of the sample data from input stream into memory buffer
                        sample.readData();
                    } catch (IOException e) {
                        //Stop buffering samples from this one on
                        LOG.warn("Failed to buffer sample " + sample, e);
                        // Lowering the limit to the failed sample's time stops eager reads at and
                        // after that time; e.g. with a limit of 5000 and a failure at 1200 ms,
                        // only samples before 1200 are buffered.
                        maxBuffer = sample.getTimeMs();
                    }
                }
                sampleOffsets[index] = sample.getOffset();
                samples.add(new Mp4TrackSample() {
                    @Override
                    public ByteBuffer getData() {
                        // Reads the sample on each call; a read failure is logged and yields null
                        // instead of throwing.
                        try {
                            return ByteBuffer.wrap(sample.readData());
                        } catch (IOException e) {
                            LOG.error("Failed to read sample", e);
                            return null;
                        }
                    }

                    @Override
                    public long getTimestamp() {
                        return sample.getTimestamp();
                    }

                    @Override
                    public void release() {
                        sample.setData((byte[]) null);
                    }
                });
                index++;
            }
        }
        List<EditList.Entry> entries;
        EditBox editBox = track.getTrackBox().getEditBox();
        // A track without an edit box gets an empty edit list rather than null.
        if (editBox != null) {
            entries = editBox.getEditList().getEntries();
        } else {
            //No edit list in the track
            entries = Collections.emptyList();
        }
        this.editList = new ArrayList<>(entries.size());
        for (final EditList.Entry entry : entries) {
            editList.add(new EditListEntry() {
                @Override
                public long getTrackDuration() {
                    // Every entry reports the whole track's media header duration, not the
                    // duration of its own segment.
                    return track.getMediaHeader().getDuration();
                }

                @Override
                public double getMediaTime() {
                    // The raw media time is divided by 1000, e.g. 2000 becomes 2.0.
                    return entry.getMediaTime() / 1000D;
                }

                @Override
                public long getSegmentDuration() {
                    return entry.getSegmentDuration();
                }

                @Override
                public double getMediaRate() {
                    return entry.getMediaRate();
                }
            });
        }
    }

    @Override
    public MovieTrack getTrack() {
        return track;
    }

    @Override
    public List<EditListEntry> getEditList() {
        return editList;
    }

    @Override
    public long[] getSampleOffsets() {
        return sampleOffsets;
    }

    @Override
    public List<Mp4TrackSample> getSamples() {
        return samples;
    }

    @Override
    public long getDuration() {
        return track.getMediaHeader().getDuration();
    }

    @Override
    public AacConfig getAudioConfig() {
        return null;
    }

    @Override
    public VideoConfig2 getVideoConfig() {
        return null;
    }

    @Override
    public long getTrackId() {
        return track.getTrackHeader().getTrackId();
    }

    @Override
    public String getTitle() {
        // A missing user data or metadata box surfaces as a NullPointerException somewhere in the
        // chain and is mapped to an empty string; getComment below works the same way.
        try {
            return track.getUserData().getMetadata().getTitle();
        } catch (NullPointerException e) {
            return "";
        }
    }

    @Override
    public String getComment() {
        try {
            return track.getUserData().getMetadata().getComment();
        } catch (NullPointerException e) {
            return "";
        }
    }
}
