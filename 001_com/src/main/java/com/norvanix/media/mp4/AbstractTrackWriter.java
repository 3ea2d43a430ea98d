package com.norvanix.media.mp4;

import com.norvanix.media.mp4.box.StcoBox;
import com.norvanix.media.mp4.box.DataInformationBox;
import com.norvanix.media.mp4.box.DataReferenceBox;
import com.norvanix.media.mp4.box.EditBox;
import com.norvanix.media.mp4.box.EditListAtom;
import com.norvanix.media.mp4.box.atom.GenericMediaHeaderAtom;
import com.norvanix.media.mp4.box.HandlerBox;
import com.norvanix.media.mp4.atom.MediaHeaderAtom;
import com.norvanix.media.mp4.box.atom.NullMediaHeaderAtom;
import com.norvanix.media.mp4.atom.SampleDescriptionAtom;
import com.norvanix.media.mp4.atom.SampleSizeAtom;
import com.norvanix.media.mp4.box.SampleToChunkAtom;
import com.norvanix.media.mp4.box.TimeToSampleBox;
import com.norvanix.media.mp4.atom.TrackBox;
import com.norvanix.media.mp4.box.TkhdBox;
import com.norvanix.media.mp4.atom.TrackNameAtom;
import com.norvanix.media.mp4.box.atom.TrackReferenceAtom;
import com.norvanix.media.mp4.box.UrlBox;
import com.norvanix.media.mp4.box.atom.UserDataAtom;
import com.norvanix.media.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base track writer class.
 *
 */
public abstract class AbstractTrackWriter {
    /**
     * Base for track writers: builds the boxes every track needs and fills durations and the edit
     * list in finish.
     */
    private final int trackId;
    protected TrackBox movie;
    /**
     * -1 marks that no sample has been written yet; the duration getters return 0 then.
     */
    protected long firstTimestamp = -1;
    protected long lastTimestamp = -1;
    protected long timescale = 0;
    private long startOffset = 0;
    private long creationTime;
    private List<Long> mediaTimes = new ArrayList<>();
    private List<Long> emptyEditDurations = new ArrayList<>();
    private long delay = 0;
    private String trackName = "";
    private String handlerName = "";


    public AbstractTrackWriter(int trackId) {
        this.trackId = trackId;

        // Create the boxes used on every track
        movie = new TrackBox();

        movie.addBox(new TkhdBox());

        movie.addBox(new UserDataAtom());
        movie.getUserData().addBox(new TrackNameAtom());

        movie.addBox(new EditBox());
        movie.getEditBox().setEditList(new EditListAtom());

        movie.addBox(new TrackReferenceAtom());

        movie.getMedia().addBox(new MediaHeaderAtom());
        movie.getMedia().addBox(new HandlerBox());

        movie.getMedia().getMediaInformation().addBox(new GenericMediaHeaderAtom());
        movie.getMedia().getMediaInformation().addBox(new NullMediaHeaderAtom());

        movie.getMedia().getMediaInformation().addBox(new DataInformationBox());
        movie.getMedia().getMediaInformation().getDataInformation().setDataReference(new DataReferenceBox());
        movie.getMedia().getMediaInformation().getDataInformation().getDataReference().setDataEntry(new UrlBox());

        movie.getMedia().getMediaInformation().getSampleTable().addBox(new SampleDescriptionAtom());
        movie.getMedia().getMediaInformation().getSampleTable().addBox(new TimeToSampleBox());
        movie.getMedia().getMediaInformation().getSampleTable().addBox(new SampleToChunkAtom());
        movie.getMedia().getMediaInformation().getSampleTable().addBox(new SampleSizeAtom());
        movie.getMedia().getMediaInformation().getSampleTable().addBox(new StcoBox());
    }

    /**
     * Sets the value written as creation and modification time of the track and its media.
     *
     * @param creationTime the creation time
     */
    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Duration from first to last sample, turned into milliseconds by the track timescale; the
     * last sample's own length is not counted.
     */
    public long getScaledDuration() {
        if (firstTimestamp == -1) {
            return 0;
        }

        return TimeUtils.toMillis(lastTimestamp - firstTimestamp, timescale);
    }

    /**
     * Returns the track duration calculated as the difference between first and last video/audio stamp
     * without converting to milliseconds.
     * @return the track duration
     */
    public long getRawDuration() {
        if (firstTimestamp == -1) {
            return 0;
        }

        return lastTimestamp - firstTimestamp;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Returns the Box containing track and media information and their children. Should be called after all data is
     * written and finish() method is called.
     * @return the TrackBox that represents the written data
     */
    public TrackBox getMovie() {
        return movie;
    }

    public void setTrackName(String name) {
        trackName = name;
    }

    public void setHandlerName(String name) {
        handlerName = name;
    }

    /**
     * Sets an extra amount of time added to the track duration.
     *
     * @param delay the extra time
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Sets a list of media times. May provide for skipping parts of the stream.
     * If not set, the edit list will contain the entire stream from the first (including empty duration entries)
     * timestamp to the last.
     *
     * @param mediaTimes media times
     */
    public void setMediaTimes(List<Long> mediaTimes) {
        this.mediaTimes = mediaTimes;
    }


    public void setEmptyEditDurations(List<Long> emptyEditDurations) {
        this.emptyEditDurations = emptyEditDurations;
    }


    /**
     * Sets a time offset that is added as an empty edit at the start of the track
     * and included in the track duration.
     *
     * @param startOffset the time offset
     */
    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * Builds the Track box and makes it available with getMovie().
     * Updates media duration values.
     * Populates the EditList with entries based on stream timestamps.
     */
    public void finish() {
        movie.getTrackHeader().setTrackId(trackId);
        movie.getTrackHeader().setCreationTime(creationTime);
        movie.getTrackHeader().setModificationTime(creationTime);
        // The header duration includes the start offset and the extra delay on top of the media
        // span.
        movie.getTrackHeader().setDuration(startOffset + getScaledDuration() + delay);

        if (!"".equals(trackName)) {
            movie.getUserData().getTrackName().setAlternativeTitle(trackName);
        }
        if (!"".equals(handlerName)) {
            movie.getUserData().getTrackName().setTitle(handlerName);
        }

        // These fields take int values, so the raw duration and timescale are cut down to 32 bits.
        movie.getMedia().getMediaTime().setCreationTime((int) creationTime);
        movie.getMedia().getMediaTime().setModificationTime((int) creationTime);
        movie.getMedia().getMediaTime().setDuration((int) getRawDuration());
        movie.getMedia().getMediaTime().setTimeScale((int) timescale);

        // A first timestamp above zero becomes a leading empty edit; a media time of -1 marks an
        // edit with no media.
        long emptyDuration = TimeUtils.toMillis(firstTimestamp, timescale);
        // Add an Edit entry for the silence before the first frame/chunk of data
        if (emptyDuration != 0) {
            movie.getEditBox().getEditList().getEntryList().add(new EditListAtom.EditListEntry(emptyDuration, -1, 1));
        }

        // Add an edit entry for an optional delay between start of tracks (different value for audio and video)
        if (startOffset != 0) {
            movie.getEditBox().getEditList().getEntryList().add(new EditListAtom.EditListEntry(startOffset, -1, 1));
        }

        long curMilliseconds = 0;

        // Generate edits based on timestamps if stream was interrupted
        for (int i = 0; i < mediaTimes.size(); i++) {
            // Check if this is the last entry
            if (i == mediaTimes.size() - 1) {
                // Add an edit with the duration of the rest of the stream
                movie.getEditBox().getEditList().getEntryList().add(
                        new EditListAtom.EditListEntry(getScaledDuration() - curMilliseconds, mediaTimes.get(i), 1));

                break;
            }

            // Calculate in which mediaTime the stream stopped and restarted
            long mediaDuration = TimeUtils.toMillis(mediaTimes.get(i + 1) - mediaTimes.get(i), timescale);

            curMilliseconds += mediaDuration;

            if (mediaDuration != 0) {
                movie.getEditBox().getEditList().getEntryList().add(new EditListAtom.EditListEntry(mediaDuration, mediaTimes.get(i), 1));
            }

            if (emptyEditDurations.get(i) != 0) {
                movie.getEditBox().getEditList().getEntryList().add(new EditListAtom.EditListEntry(emptyEditDurations.get(i), -1, 1));
            }
        }

        // If there are no skips, just a delay at start, then add a single edit
        if (mediaTimes.isEmpty()) {
            movie.getEditBox().getEditList().getEntryList().add(
                    new EditListAtom.EditListEntry(getScaledDuration(), 0, 1));
        }
    }
}
