/*
 * Builds a trak box tree in memory and writes it depth first. Each container's write puts its
 * getSize first, so every getSize must sum exactly the children its write emits. Optional children
 * are fields set through overloaded addBox methods. A later call replaces the earlier box, and a
 * null child is skipped in both size and write. The media, media information and sample table
 * containers are created with their parent, so they are always written, at least as 8-byte empty
 * boxes.
 */
package com.norvanix.media.mp4.atom;

import com.norvanix.media.mp4.box.AbstractAtom;
import com.norvanix.media.mp4.box.ChunkOffset64Box;
import com.norvanix.media.mp4.box.DataInformationBox;
import com.norvanix.media.mp4.box.EditBox;
import com.norvanix.media.mp4.box.HandlerBox;
import com.norvanix.media.mp4.box.SampleToChunkAtom;
import com.norvanix.media.mp4.box.SmhdBox;
import com.norvanix.media.mp4.box.StcoBox;
import com.norvanix.media.mp4.box.TimeToSampleBox;
import com.norvanix.media.mp4.box.TkhdBox;
import com.norvanix.media.mp4.box.VideoMediaHeaderBox;
import com.norvanix.media.mp4.box.atom.GenericMediaHeaderAtom;
import com.norvanix.media.mp4.box.atom.NullMediaHeaderAtom;
import com.norvanix.media.mp4.box.atom.TrackReferenceAtom;
import com.norvanix.media.mp4.box.atom.UserDataAtom;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Track box (trak) built by the track writers. Child boxes are added with addBox; the media,
 * media information and sample table containers always exist. Adding a box of a kind that is
 * already there replaces it, and a null removes it.
 */
public class TrackBox extends Atom {
    private TkhdBox trackHeader;
    private TrackReferenceAtom trackReference;
    private EditBox editBox;
    /**
     * Final and created here, so getMedia never returns null and the media box is always emitted.
     */
    private final Media media = new Media();
    private UserDataAtom userData;

    public TrackBox() {
        super(AtomTypes.TRACK);
    }

    /**
     * Each overload picks its field by the argument's static type; a bare null literal is
     * ambiguous, so it must be cast to remove a box.
     */
    public void addBox(TkhdBox trackHeader) {
        this.trackHeader = trackHeader;
    }

    public void addBox(TrackReferenceAtom trackReference) {
        this.trackReference = trackReference;
    }

    public void addBox(EditBox editBox) {
        this.editBox = editBox;
    }

    /**
     * Replaces any earlier user data box, which is where the track name is held.
     */
    public void addBox(UserDataAtom userData) {
        this.userData = userData;
    }

    public TkhdBox getTrackHeader() {
        return trackHeader;
    }

    public EditBox getEditBox() {
        return editBox;
    }

    public UserDataAtom getUserData() {
        return userData;
    }

    public Media getMedia() {
        return media;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        // Children go out as track header, track reference, edit box, media, user data; getSize
        // counts the same set.
        write(file, trackHeader);
        write(file, trackReference);
        write(file, editBox);
        media.write(file);
        write(file, userData);
    }

    @Override
    public int getSize() {
        // Example: a 92-byte track header and a 300-byte media box with nothing else set give 8 +
        // 92 + 300 = 400.
        return 8 + size(trackHeader) + size(trackReference) + size(editBox) + media.getSize() + size(userData);
    }

    /**
     * Overloaded for Atom and AbstractAtom so each child field binds at compile time; a missing
     * child counts as zero bytes.
     */
    private static int size(Atom atom) {
        return atom == null ? 0 : atom.getSize();
    }

    private static int size(AbstractAtom atom) {
        return atom == null ? 0 : atom.getSize();
    }

    /**
     * Null children are skipped, matching the zero that size gives them.
     */
    private static void write(RandomAccessFile file, Atom atom) throws IOException {
        if (atom != null) {
            atom.write(file);
        }
    }

    private static void write(RandomAccessFile file, AbstractAtom atom) throws IOException {
        if (atom != null) {
            atom.write(file);
        }
    }

    /**
     * Media box (mdia): media header, handler and media information.
     */
    public static class Media extends Atom {
        private MediaHeaderAtom mediaHeader;
        private HandlerBox handler;
        /**
         * Created with the media box, so getMediaInformation never returns null and the media
         * information box is always written inside it.
         */
        private final MediaInformation mediaInformation = new MediaInformation();

        /**
         * Package-private, so media boxes are made only inside this package, here as the one held
         * by each TrackBox.
         */
        Media() {
            super(AtomTypes.MEDIA);
        }

        public void addBox(MediaHeaderAtom mediaHeader) {
            this.mediaHeader = mediaHeader;
        }

        public void addBox(HandlerBox handler) {
            this.handler = handler;
        }

        public MediaHeaderAtom getMediaTime() {
            return mediaHeader;
        }

        public HandlerBox getHandler() {
            return handler;
        }

        public MediaInformation getMediaInformation() {
            return mediaInformation;
        }

        @Override
        public void write(RandomAccessFile file) throws IOException {
            file.writeInt(getSize());
            file.write(getTypeBytes());
            // Qualified with TrackBox because the write method declared in this nested class
            // shadows the outer write overloads for unqualified calls.
            TrackBox.write(file, mediaHeader);
            TrackBox.write(file, handler);
            mediaInformation.write(file);
        }

        @Override
        public int getSize() {
            return 8 + size(mediaHeader) + size(handler) + mediaInformation.getSize();
        }
    }

    /**
     * Media information box (minf): one media header of the track's kind, data information and
     * the sample table. A media header added later replaces the one before.
     */
    public static class MediaInformation extends Atom {
        /**
         * One field serves all four header kinds, so only the most recently added header is kept
         * and written.
         */
        private AbstractAtom mediaHeader;
        private DataInformationBox dataInformation;
        /**
         * Always present, so the sample table is written even before any of its boxes is added.
         */
        private final SampleTable sampleTable = new SampleTable();

        MediaInformation() {
            super(AtomTypes.MEDIA_INFORMATION);
        }

        public void addBox(GenericMediaHeaderAtom header) {
            this.mediaHeader = header;
        }

        public void addBox(NullMediaHeaderAtom header) {
            this.mediaHeader = header;
        }

        public void addBox(SmhdBox header) {
            this.mediaHeader = header;
        }

        public void addBox(VideoMediaHeaderBox header) {
            this.mediaHeader = header;
        }

        public void addBox(DataInformationBox dataInformation) {
            this.dataInformation = dataInformation;
        }

        public DataInformationBox getDataInformation() {
            return dataInformation;
        }

        public SampleTable getSampleTable() {
            return sampleTable;
        }

        @Override
        public void write(RandomAccessFile file) throws IOException {
            file.writeInt(getSize());
            file.write(getTypeBytes());
            TrackBox.write(file, mediaHeader);
            TrackBox.write(file, dataInformation);
            sampleTable.write(file);
        }

        @Override
        public int getSize() {
            // Example: a 20-byte media header, no data information and an empty 8-byte sample
            // table give 8 + 20 + 8 = 36.
            return 8 + size(mediaHeader) + size(dataInformation) + sampleTable.getSize();
        }
    }

    /**
     * Sample table box (stbl). It holds either 32-bit or 64-bit chunk offsets.
     */
    public static class SampleTable extends Atom {
        private SampleDescriptionAtom sampleDescription;
        private TimeToSampleBox timeToSample;
        private SyncSampleAtom syncSample;
        private SampleToChunkAtom sampleToChunk;
        private SampleSizeAtom sampleSize;
        /**
         * The two offset boxes are separate fields; whichever are set are sized and written, the
         * 32-bit one first.
         */
        private StcoBox chunkOffset;
        private ChunkOffset64Box chunkOffset64;

        SampleTable() {
            super(AtomTypes.SAMPLE_TABLE);
        }

        public void addBox(SampleDescriptionAtom sampleDescription) {
            this.sampleDescription = sampleDescription;
        }

        public void addBox(TimeToSampleBox timeToSample) {
            this.timeToSample = timeToSample;
        }

        public void addBox(SyncSampleAtom syncSample) {
            this.syncSample = syncSample;
        }

        public void addBox(SampleToChunkAtom sampleToChunk) {
            this.sampleToChunk = sampleToChunk;
        }

        public void addBox(SampleSizeAtom sampleSize) {
            this.sampleSize = sampleSize;
        }

        public void addBox(StcoBox chunkOffset) {
            this.chunkOffset = chunkOffset;
        }

        public void addBox(ChunkOffset64Box chunkOffset64) {
            this.chunkOffset64 = chunkOffset64;
        }

        public SampleDescriptionAtom getSampleDescription() {
            return sampleDescription;
        }

        public TimeToSampleBox getTimeToSample() {
            return timeToSample;
        }

        public SyncSampleAtom getSyncSampleAtom() {
            return syncSample;
        }

        public SampleToChunkAtom getSampleToChunk() {
            return sampleToChunk;
        }

        public SampleSizeAtom getSampleSizeAtom() {
            return sampleSize;
        }

        public StcoBox getChunkOffsetAtom() {
            return chunkOffset;
        }

        @Override
        public void write(RandomAccessFile file) throws IOException {
            file.writeInt(getSize());
            file.write(getTypeBytes());
            // Sample table children go out as description, time to sample, sync sample, sample to
            // chunk, sample size, then the offset boxes.
            TrackBox.write(file, sampleDescription);
            TrackBox.write(file, timeToSample);
            TrackBox.write(file, syncSample);
            TrackBox.write(file, sampleToChunk);
            TrackBox.write(file, sampleSize);
            TrackBox.write(file, chunkOffset);
            TrackBox.write(file, chunkOffset64);
        }

        @Override
        public int getSize() {
            // Must list the same seven children as write for the size field to match the bytes.
            return 8 + size(sampleDescription) + size(timeToSample) + size(syncSample) + size(sampleToChunk)
                    + size(sampleSize) + size(chunkOffset) + size(chunkOffset64);
        }
    }
}
