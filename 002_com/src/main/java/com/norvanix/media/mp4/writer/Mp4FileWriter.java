package com.norvanix.media.mp4.writer;

import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.mp4.box.ChunkOffset64Box;
import com.norvanix.media.mp4.box.ChunkOffsets;
import com.norvanix.media.mp4.box.FileTypeBox;
import com.norvanix.media.mp4.box.FreeBox;
import com.norvanix.media.mp4.box.MdatBox;
import com.norvanix.media.mp4.box.MoovBox;
import com.norvanix.media.mp4.box.MovieHeaderAtom;
import com.norvanix.media.mp4.box.TrakBox;
import com.norvanix.media.output.ffmpeg.IJavaWriter;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible to write frames to a temporary mp4 file and delete it if empty
 */
public class Mp4FileWriter implements IJavaWriter {
    private static final String TEMP_SUFFIX = ".tmp";

    private static final String READ_WRITE_MODE = "rw";
    private static final LocalDateTime MP4_EPOCH = LocalDateTime.of(1904, 1, 1, 0, 0);

    private final boolean moovFirst = Settings.MP4_CONTAINER_MOOV_FIRST.getValue();
    private final boolean reserveSpace = moovFirst && Settings.MP4_CONTAINER_MOOV_FIRST_RESERVE_SPACE.getValue();
    /**
     * The setting is in kilobytes, so a value of 64 reserves 65536 bytes.
     */
    private final int reservedSize = Settings.MP4_CONTAINER_MOOV_RESERVED_SPACE_SIZE.getValue() * 1024;

    private long moovPosition = 0;
    private long mdatPosition = 0;

    private final String outputPath;
    private final String tempPath;

    private RandomAccessFile tempFile;

    private AudioTrackWriter audioTrak;
    private VideoTrackWriter videoTrak;

    private boolean hasFrames = false;

    private long audioTimescale;
    private long videoTimescale;

    private long duration = 0;
    private long creationTime;

    /**
     * Constructs file writer
     * 
     * @param audioTimescale
     *            audio track timescale
     * @param videoTimescale
     *            video track timescale
     * @param path
     *            file path
     * @throws IOException
     */
    public Mp4FileWriter(long audioTimescale, long videoTimescale, String path) throws IOException {
        this.outputPath = path;
        this.tempPath = path + TEMP_SUFFIX;

        this.audioTimescale = audioTimescale;
        this.videoTimescale = videoTimescale;

        tempFile = new RandomAccessFile(tempPath, READ_WRITE_MODE);

        // Both layouts write ftyp first, so sample offsets recorded while writing are absolute
        // positions in the temp file.
        if (reserveSpace) {
            reserveMoovSpace();
        } else if (!moovFirst) {
            reserveHeaderSpace();
        }

        creationTime = readCreationTime();
    }

    /**
     * Reads the temp file creation time and converts it to MP4 ISO 14496-12 format (seconds since 1904-01-01)
     * 
     * @return creation time in seconds since 1904-01-01
     * @throws IOException
     */
    private long readCreationTime() throws IOException {
        FileTime fileTime = Files.readAttributes(Paths.get(tempPath), BasicFileAttributes.class).creationTime();
        LocalDateTime localDateTime = fileTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Interprets the file creation time in the local zone and counts seconds from midnight
        // 1904-01-01, the epoch used by mp4 time fields.
        return java.time.Duration.between(MP4_EPOCH, localDateTime).getSeconds();
    }

    /**
     * Writes moov and calculates duration
     * 
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        try {
            finishFile();

            // With no frames written, any file already at the output path is removed after
            // finishing.
            if (!hasFrames) {
                new File(outputPath).delete();
            }
        } catch (Exception e) {
            tempFile.close();
            new File(tempPath).delete();
            throw e;
        }
    }

    /**
     * Writes ftyp and reserves space for the mdat header (moov is appended at finish time)
     * 
     * @throws IOException
     */
    private void reserveHeaderSpace() throws IOException {
        FileTypeBox ftyp = new FileTypeBox();
        ftyp.write(tempFile);
        // The position of the mdat header is remembered so its size can be written there once all
        // data has been written.
        mdatPosition = tempFile.getFilePointer();
        MdatBox mdat = new MdatBox();
        tempFile.write(new byte[mdat.getSize()]);
    }

    /**
     * Writes ftyp and reserves space for the moov box (filled in at finish time)
     * 
     * @throws IOException
     */
    private void reserveMoovSpace() throws IOException {
        FileTypeBox ftyp = new FileTypeBox();
        ftyp.write(tempFile);
        moovPosition = tempFile.getFilePointer();
        tempFile.write(new byte[reservedSize]);
    }

    /**
     * Finalizes the file layout based on the configured MOOV placement
     * 
     * @throws IOException
     */
    private void finishFile() throws IOException {
        if (reserveSpace) {
            finishReservedMoov();
        } else if (moovFirst) {
            relocateMoov();
        } else {
            appendMoov();
        }
    }

    /**
     * Writes MOOV into the reserved space followed by a FREE box with padding and an MDAT header for the rest of the mdat data
     * 
     * @throws IOException
     */
    private void finishReservedMoov() throws IOException {
        // The reserved region ends here, and moov, free and the mdat header must fit before it.
        long mdatDataEnd = moovPosition + reservedSize;
        tempFile.seek(moovPosition);

        MoovBox moov = new MoovBox();
        writeMovieHeader(moov);
        if (moovPosition + moov.getSize() + 8 + 16 > mdatDataEnd) {
            throw new IOException("MOOV header is larger than reserved space, mp4 file corrupted");
        }
        moov.write(tempFile);

        FreeBox free = new FreeBox();
        // leave room for the free box header (8) and the mdat header (16)
        free.setPadding(reservedSize - moov.getSize() - 8 - 16);
        free.write(tempFile);

        // The check is repeated after moov and free are written.
        if (tempFile.getFilePointer() > mdatDataEnd) {
            throw new IOException("MOOV header is larger than reserved space, mp4 file corrupted");
        }

        // The length excludes the 16-byte header itself.
        long mdatDataLength = tempFile.length() - tempFile.getFilePointer() - 16L;
        MdatBox mdat = new MdatBox();
        mdat.grow(mdatDataLength);
        mdat.write(tempFile);

        moveTempToOutput();
    }

    /**
     * Rewrite the temp file placing the moov atom in the beginning, use this version when no reserved free space exists, it will
     * create a complete copy of the file and delete the temp file after
     * 
     * @throws IOException
     */
    private void relocateMoov() throws IOException {
        FileTypeBox ftyp = new FileTypeBox();
        MoovBox moov = new MoovBox();
        writeMovieHeader(moov);
        MdatBox mdat = new MdatBox();

        // Every sample moves down by the size of the new ftyp, moov and mdat header. The temp file
        // is copied from offset 0, so offsets already relative to it are shifted by this amount.
        int mdatOffset = ftyp.getSize() + moov.getSize() + mdat.getSize();

        // Offsets are rewritten after writeMovieHeader has attached the traks, so the shifted
        // values are what moov.write emits.
        for (TrakBox trak : moov.getTraks()) {
            ChunkOffsets chunkOffsets = trak.getMdia().getMediaInformation().getStbl().getChunkOffsetBox();
            if (chunkOffsets != null) {
                List<Long> updatedOffsets = new ArrayList<>(chunkOffsets.getOffsetList().size());
                for (Long offset : chunkOffsets.getOffsetList()) {
                    updatedOffsets.add(offset + mdatOffset);
                }
                chunkOffsets.getOffsetList().clear();
                chunkOffsets.getOffsetList().addAll(updatedOffsets);
            }
        }

        new File(outputPath).delete();
        RandomAccessFile output = new RandomAccessFile(outputPath, READ_WRITE_MODE);
        ftyp.write(output);
        moov.write(output);
        // The mdat covers the whole temp file, including whatever it holds before the samples.
        mdat.grow(tempFile.length());
        mdat.write(output);

        tempFile.seek(0);
        output.getChannel().transferFrom(tempFile.getChannel(), output.getFilePointer(), tempFile.length());

        tempFile.close();
        new File(tempPath).delete();
        output.close();
    }

    /**
     * Write MOOV at the end of the temp file and move it to the output file
     * 
     * @throws IOException
     */
    private void appendMoov() throws IOException {
        // Measured before moov is appended, so only sample bytes after the mdat header are
        // counted.
        long mdatDataLength = tempFile.length() - new MdatBox().getSize() - mdatPosition;

        MoovBox moov = new MoovBox();
        writeMovieHeader(moov);

        moov.write(tempFile);

        // The mdat header is written last into the space left for it by reserveHeaderSpace.
        tempFile.seek(mdatPosition);
        MdatBox mdat = new MdatBox();
        mdat.grow(mdatDataLength);
        mdat.write(tempFile);

        moveTempToOutput();
    }

    private void moveTempToOutput() throws IOException {
        tempFile.close();
        File outputFile = new File(outputPath);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        // The temp file is closed first so it can be renamed onto the output path.
        new File(tempPath).renameTo(outputFile);
    }

    private void writeMovieHeader(MoovBox moov) {
        MovieHeaderAtom mvhd = new MovieHeaderAtom();
        mvhd.setCreationTime(creationTime);
        mvhd.setModificationTime(creationTime);
        mvhd.setPreferredRate((float) 1.0);
        mvhd.setTimescale(1000);
        // The movie duration is the longer of the two tracks, in milliseconds, because the movie
        // timescale is 1000.
        duration = Math.max(audioTrak == null ? 0 : audioTrak.getScaledDuration(),
                videoTrak == null ? 0 : videoTrak.getScaledDuration());
        mvhd.setDuration(duration);
        mvhd.setNextTrackId(3);
        moov.setMvhd(mvhd);

        if (audioTrak != null) {
            TrakBox trak = audioTrak.getMovie();
            ArrayList<Long> aOffsetList = trak.getMdia().getMediaInformation().getStbl().getChunkOffset().getOffsetList();
            // Only the last offset is checked, because offsets grow as samples are appended. Past
            // Integer.MAX_VALUE the 32-bit stco is replaced by a 64-bit co64 box.
            if (aOffsetList.get(aOffsetList.size() - 1) > Integer.MAX_VALUE) {
                trak.getMdia().getMediaInformation().getStbl().setChunkOffset(null);
                ChunkOffset64Box co64Box = new ChunkOffset64Box(aOffsetList);
                trak.getMdia().getMediaInformation().getStbl().setChunkOffset64(co64Box);
            }

            moov.getTraks().add(trak);
            // The creation time is stored as the track "duration", which configure then uses for
            // the track and media creation and modification times.
            audioTrak.setDuration(creationTime);
            audioTrak.configure();
        }

        if (videoTrak != null) {
            TrakBox trak = videoTrak.getMovie();
            ArrayList<Long> vOffsetList = trak.getMdia().getMediaInformation().getStbl().getChunkOffset().getOffsetList();
            if (vOffsetList.get(vOffsetList.size() - 1) > Integer.MAX_VALUE) {
                trak.getMdia().getMediaInformation().getStbl().setChunkOffset(null);
                ChunkOffset64Box co64Box = new ChunkOffset64Box(vOffsetList);
                trak.getMdia().getMediaInformation().getStbl().setChunkOffset64(co64Box);
            }
            moov.getTraks().add(trak);
            videoTrak.setDuration(creationTime);
            videoTrak.configure();
        }
    }

    @Override
    public void writeAudio(AudioDataChunk sample) throws IOException {
        if (audioTrak == null) {
            audioTrak = new AudioTrackWriter(tempFile, audioTimescale);
        }

        audioTrak.writeSample(sample);
        hasFrames = true;
    }

    @Override
    public void writeVideo(H264AccessUnit sample) throws IOException {
        if (videoTrak == null) {
            videoTrak = new VideoTrackWriter(tempFile, videoTimescale);
        }

        videoTrak.writeFrame(sample);
        hasFrames = true;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public String getOutputPath() {
        return outputPath;
    }

}
