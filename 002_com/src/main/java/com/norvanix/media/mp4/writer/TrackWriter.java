/*
 * Builds the box tree of one track and keeps the first and last timestamps that subclasses set as
 * they write samples. The tree holds the track header, edit list, media header, handler, data
 * reference and sample tables. Subclasses fill the sample tables per sample, and configure later
 * writes the ids, times, durations and edit list. Durations come from the span between the first
 * and last timestamps, so they are 0 until a sample is written.
 */
package com.norvanix.media.mp4.writer;

import com.norvanix.media.mp4.box.DataInformationBox;
import com.norvanix.media.mp4.box.DataReferenceBox;
import com.norvanix.media.mp4.box.EditBox;
import com.norvanix.media.mp4.box.EditListAtom;
import com.norvanix.media.mp4.box.EditListAtom.EditListEntry;
import com.norvanix.media.mp4.box.HandlerBox;
import com.norvanix.media.mp4.box.MediaBox;
import com.norvanix.media.mp4.box.MediaHeaderAtom;
import com.norvanix.media.mp4.box.MinfBox;
import com.norvanix.media.mp4.box.SampleDescriptionAtom;
import com.norvanix.media.mp4.box.SampleSizeBox;
import com.norvanix.media.mp4.box.SampleTableBox;
import com.norvanix.media.mp4.box.SampleToChunkAtom;
import com.norvanix.media.mp4.box.StcoBox;
import com.norvanix.media.mp4.box.TimeToSampleBox;
import com.norvanix.media.mp4.box.TkhdBox;
import com.norvanix.media.mp4.box.TrakBox;
import com.norvanix.media.mp4.box.UrlBox;
import com.norvanix.media.utils.ClockUtils;

/**
 * Base class for audio/video track writer.
 * 
 */
public abstract class TrackWriter {
    private final int trackId;
    /**
     * -1 means no sample has been written yet, and both duration getters then return 0.
     */
    protected long startTime = -1;
    protected long lastTimestamp = -1;
    protected long timescale = 0;
    protected TrakBox movie;
    /**
     * configure writes this value only as the creation and modification time of the track and
     * media headers; Mp4FileWriter passes its file creation time here.
     */
    private long duration;

    public TrackWriter(int trackId) {
        this.trackId = trackId;

        movie = new TrakBox();
        movie.setTkhd(new TkhdBox());
        movie.setEdts(new EditBox());
        movie.getEdts().setEditList(new EditListAtom());

        movie.setMdia(new MediaBox());
        movie.getMdia().setMediaHeader(new MediaHeaderAtom());
        movie.getMdia().setHandler(new HandlerBox());
        movie.getMdia().setMediaInformation(new MinfBox());
        movie.getMdia().getMediaInformation().setStbl(new SampleTableBox());
        movie.getMdia().getMediaInformation().setDinf(new DataInformationBox());
        movie.getMdia().getMediaInformation().getDinf().setDataReference(new DataReferenceBox());
        movie.getMdia().getMediaInformation().getDinf().getDataReference().setDataEntry(new UrlBox());
        movie.getMdia().getMediaInformation().getStbl().setSampleDescription(new SampleDescriptionAtom());
        movie.getMdia().getMediaInformation().getStbl().setTimeToSample(new TimeToSampleBox());
        movie.getMdia().getMediaInformation().getStbl().setSampleToChunk(new SampleToChunkAtom());
        movie.getMdia().getMediaInformation().getStbl().setSampleSize(new SampleSizeBox());
        // A 32-bit offset box; Mp4FileWriter swaps in a 64-bit one when the last offset exceeds
        // Integer.MAX_VALUE.
        movie.getMdia().getMediaInformation().getStbl().setChunkOffset(new StcoBox());

    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The timestamp span, converted by ClockUtils.toMillis with this track's timescale;
     * Mp4FileWriter uses the larger value of the two tracks for the movie duration.
     */
    public long getScaledDuration() {
        if (startTime == -1) {
            return 0;
        }
        return ClockUtils.toMillis(lastTimestamp - startTime, timescale);
    }

    /**
     * The span in timescale units, e.g. start 1000 and last 4000 give 3000. It leaves out the last
     * sample's own gap, so timecodes 0, 1024, 2048 give 2048 while the stts entries sum to 3072.
     */
    public long getRawDuration() {
        if (startTime == -1) {
            return 0;
        }
        return lastTimestamp - startTime;
    }

    public TrakBox getMovie() {
        return movie;
    }

    public void configure() {
        movie.getTkhd().setTrackId(trackId);
        movie.getTkhd().setCreationTime(duration);
        movie.getTkhd().setModificationTime(duration);
        movie.getTkhd().setDuration(getScaledDuration());

        movie.getMdia().getMediaHeader().setCreationTime((int) duration);
        movie.getMdia().getMediaHeader().setModificationTime((int) duration);
        movie.getMdia().getMediaHeader().setDuration((int) getRawDuration());
        movie.getMdia().getMediaHeader().setTimescale((int) timescale);

        // An empty edit (media time -1) places the track's start on the movie timeline at its
        // first timestamp. Each configure call appends both edits, so calling it twice repeats
        // them.
        movie.getEdts().getEditList().getEntryList().add(new EditListEntry(ClockUtils.toMillis(startTime, timescale), -1, 1));

        // The second edit plays the media from its beginning for the scaled duration at rate 1.
        movie.getEdts().getEditList().getEntryList().add(new EditListEntry(getScaledDuration(), 0, 1));

    }

}
