package com.norvanix.media.mp4;

import com.norvanix.media.mp4.box.StcoBox;
import com.norvanix.media.mp4.box.FileTypeBox;
import com.norvanix.media.mp4.atom.FreeSpaceBox;
import com.norvanix.media.mp4.atom.MdatHeaderBox;
import com.norvanix.media.mp4.atom.MovieBox;
import com.norvanix.media.mp4.atom.MovieHeaderAtom;
import com.norvanix.media.mp4.atom.TrackBox;
import com.norvanix.media.output.ffmpeg.IJavaWriter;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;

/**
 * Records into a temp file, then lays out the boxes as FTYP-MDAT-MOOV, FTYP-MOOV-MDAT by rewriting
 * the file, or FTYP-MOOV-FREE-MDAT into reserved space, depending on settings.
 */
public abstract class AbstractMp4Writer implements IJavaWriter {
    /**
     * Suffix for not ready MP4
     */
    protected static final String TEMP_SUFFIX = ".tmp";

    /**
     * RW mode for file
     */
    protected static final String ACCESS_MODE = "rw";

    /**
     * MP4 epoch time
     */
    protected static final LocalDateTime MP4_EPOCH = LocalDateTime.of(1904, 1, 1, 0, 0);

    /**
     * Put MOOV first (faststart)
     */
    protected final boolean moovFirst;

    /**
     * Reserve space for MOOV
     */
    protected final boolean reserveSpace;

    /**
     * Reserved space size, bytes
     */
    protected final int reservedSize;

    /**
     * Position of the space reserved for MOOV
     */
    protected long moovReservedPosition = 0;

    /**
     * Placeholder for header
     */
    protected long headerPlaceholder;

    /**
     * Media file path
     */
    protected String filePath;

    /**
     * Temp file path
     */
    protected String tempPath;

    /**
     * Media file being writed
     */
    protected RandomAccessFile file;

    /**
     * File contains any media
     */
    protected boolean hasMedia = false;

    /**
     * Media duration
     */
    protected long duration = 0;

    /**
     * Temp file creation time in seconds since 1904-01-01
     */
    protected long creationSeconds;

    /**
     * Next Track ID
     */
    protected int nextTrackId = 0;

    AbstractMp4Writer(String filePath) throws IOException {
        this.moovFirst = Settings.MP4_CONTAINER_MOOV_FIRST.getValue();
        // Reserving space only makes sense with MOOV first, so it is ignored when moovFirst is
        // off.
        this.reserveSpace = moovFirst && Settings.MP4_CONTAINER_MOOV_FIRST_RESERVE_SPACE.getValue();
        // The setting is in kilobytes, so a value of 64 reserves 65536 bytes.
        this.reservedSize = Settings.MP4_CONTAINER_MOOV_RESERVED_SPACE_SIZE.getValue() * 1024;

        this.filePath = filePath;
        this.tempPath = filePath + TEMP_SUFFIX;
        this.file = new RandomAccessFile(tempPath, ACCESS_MODE);

        // In plain moovFirst mode nothing is written up front: the temp file holds only sample
        // data, and rewriteMoovFirst adds the headers later.
        if (reserveSpace) {
            reserveMoovSpace();
        } else if (!moovFirst) {
            writeHeaderPlaceholder();
        }

        // This reads the temp file's attributes, so it must run after the file has been created
        // above.
        creationSeconds = getCreationSeconds();
    }

    /**
     * Get file creation time in seconds since 1904-01-01
     *
     * @return seconds
     */
    long getCreationSeconds() throws IOException {
        BasicFileAttributes attr = Files.readAttributes(Paths.get(tempPath), BasicFileAttributes.class);
        LocalDateTime creationTime = attr.creationTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Local wall time is measured from the 1904 MP4 epoch, so a file created at 1904-01-02
        // 00:00 local time gives 86400.
        return Duration.between(MP4_EPOCH, creationTime).getSeconds();
    }


    @Override
    public void close() throws IOException {
        // On failure the temp file is closed and deleted, and the exception is rethrown.
        try {
            finishFile();
            // A file with no media is removed after it has been finished.
            if (!hasMedia) {
                new File(filePath).delete();
            }
        } catch (Exception e) {
            file.close();
            new File(tempPath).delete();
            throw e;
        }
    }

    /**
     * Write FTYP and MDAT header placeholder
     *
     * @throws IOException if writing failed
     */
    protected void writeHeaderPlaceholder() throws IOException {
        FileTypeBox ftyp = new FileTypeBox();
        ftyp.write(file);
        // The MDAT header is written over this offset once its data size is known.
        headerPlaceholder = file.getFilePointer();

        MdatHeaderBox mdatHeader = new MdatHeaderBox();
        // The zero bytes keep sample data from starting where the MDAT header will go.
        file.write(new byte[mdatHeader.getSize()]);
    }

    /**
     * Reserve space for MOOV segment
     *
     * @throws IOException if any error
     */
    protected void reserveMoovSpace() throws IOException {
        FileTypeBox ftyp = new FileTypeBox();
        ftyp.write(file);
        // Sample data starts after the reserved block, so chunk offsets already point at their
        // final positions.
        moovReservedPosition = file.getFilePointer();
        file.write(new byte[reservedSize]);
    }

    /**
     * Complete MP4 file
     *
     * @throws IOException if any error
     */
    private void finishFile() throws IOException {
        if (reserveSpace) {
            writeMoovIntoReserved();
        } else if (moovFirst) {
            rewriteMoovFirst();
        } else {
            writeMoovAtEnd();
        }
    }

    /**
     * Write MOOV inside reserved space, structure is FTYP-MOOV-FREE-MDAT
     *
     * @throws IOException if any error
     */
    private void writeMoovIntoReserved() throws IOException {
        // This is the end of the reserved block less the MDAT header and marks the upper limit
        // that MOOV plus FREE must stay below.
        long moovPos = moovReservedPosition + reservedSize - 16;
        file.seek(moovReservedPosition);

        MovieBox moov = new MovieBox();
        prepareMoov(moov);
        moov.write(file);

        FreeSpaceBox free = new FreeSpaceBox();
        // The 8 and 16 are taken off for the FREE box and the MDAT header, so MOOV, FREE and MDAT
        // header fill the reserved block exactly.
        free.setFreeSize(reservedSize - moov.getSize() - 8 - 16);
        free.write(file);

        if (file.getFilePointer() > moovPos) {
            throw new IOException("MOOV header is larger than reserved space, mp4 file corrupted");
        }

        // The MDAT data size is everything after its 16-byte header up to the end of the file.
        long dataSize = file.length() - file.getFilePointer() - 16;

        MdatHeaderBox mdat = new MdatHeaderBox();
        mdat.setDataSize(dataSize);
        mdat.write(file);

        replaceTempFile();
    }

    /**
     * Write FTYP-MOOV-MDAT structure into a new file, shifting chunk offsets by the headers size
     *
     * @throws IOException if any error
     */
    private void rewriteMoovFirst() throws IOException {
        FileTypeBox ftyp = new FileTypeBox();
        MovieBox moov = new MovieBox();
        prepareMoov(moov);

        MdatHeaderBox mdatHeader = new MdatHeaderBox();
        // The temp file holds raw samples from offset 0, so every chunk offset moves by the size
        // of the headers written in front of it.
        int moovOffset = ftyp.getSize() + moov.getSize() + mdatHeader.getSize();
        for (TrackBox track : moov.getTracks()) {
            StcoBox chunkOffset = track.getMedia().getMediaInformation().getSampleTable().getChunkOffsetAtom();
            if (chunkOffset != null) {
                ArrayList<Long> newOffset = new ArrayList<>(chunkOffset.getOffsetList().size());
                for (long offset : chunkOffset.getOffsetList()) {
                    newOffset.add(offset + moovOffset);
                }
                chunkOffset.getOffsetList().clear();
                chunkOffset.getOffsetList().addAll(newOffset);
            }
        }

        // The output is rebuilt from scratch, because RandomAccessFile would otherwise keep old
        // trailing bytes.
        new File(filePath).delete();
        RandomAccessFile mp4 = new RandomAccessFile(filePath, ACCESS_MODE);
        ftyp.write(mp4);
        moov.write(mp4);
        mdatHeader.setDataSize(file.length());
        mdatHeader.write(mp4);
        file.seek(0);
        // The whole temp file is appended after the MDAT header as sample data.
        mp4.getChannel().transferFrom(file.getChannel(), mp4.getFilePointer(), file.length());

        file.close();
        new File(tempPath).delete();
        mp4.close();
    }

    /**
     * Write FTYP-MDAT-MOOV structure
     *
     * @throws IOException if any error
     */
    private void writeMoovAtEnd() throws IOException {
        // This is measured before MOOV is appended, so the data size covers only the samples after
        // the placeholder header.
        long dataSize = file.length() - new MdatHeaderBox().getSize() - headerPlaceholder;

        MovieBox moov = new MovieBox();
        prepareMoov(moov);

        moov.write(file);
        // The placeholder is filled in last, after MOOV has been written at the end.
        file.seek(headerPlaceholder);

        MdatHeaderBox mdat = new MdatHeaderBox();
        mdat.setDataSize(dataSize);
        mdat.write(file);

        replaceTempFile();
    }

    /**
     * Closes the temp file and moves it onto the final path, replacing any existing file.
     */
    private void replaceTempFile() throws IOException {
        file.close();
        File mp4 = new File(filePath);
        if (mp4.exists()) {
            mp4.delete();
        }
        new File(tempPath).renameTo(mp4);
    }

    /**
     * Prepare MOOV before saving it to file
     *
     * @param moov     MOOV box
     */
    protected void prepareMoov(MovieBox moov) {
        MovieHeaderAtom mvhd = new MovieHeaderAtom();
        mvhd.setCreationTime(creationSeconds);
        mvhd.setModificationTime(creationSeconds);
        mvhd.setPreferredRate(1.0F);
        // With a timescale of 1000, the duration from computeDuration is in milliseconds.
        mvhd.setTimescale(1000L);

        // The computed duration is also stored in the field.
        this.duration = computeDuration();
        mvhd.setDuration(duration);
        // The next track ID equals the number of tracks already created, because it is incremented
        // after each one.
        mvhd.setNextTrackId(nextTrackId);
        moov.setMovieHeader(mvhd);
        addTracks(moov);
    }

    /**
     * Get duration
     *
     * @return duration for MP4 file
     */
    protected abstract long computeDuration();

    /**
     * Add tracks to moov
     *
     * @param moov MOOV box
     */
    protected abstract void addTracks(MovieBox moov);
}
