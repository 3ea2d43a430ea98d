/*
 * Writes one H.264 video track. Each access unit is turned into length-prefixed NAL units, written
 * at the current file position as its own chunk, and recorded in TrackWriter's sample tables; key
 * frames are also listed as sync samples. The decoder configuration and frame size come from the
 * first key frame whose configuration builds without error. configure then fills the track header
 * and the avc1 entry from those values, so it must run after all frames are written.
 */
package com.norvanix.media.mp4.writer;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.mp4.box.Avc1SampleEntry;
import com.norvanix.media.mp4.box.SampleToChunkAtom.SampleToChunkEntry;
import com.norvanix.media.mp4.box.SyncSampleAtom;
import com.norvanix.media.mp4.box.TimeToSampleBox.SttsEntry;
import com.norvanix.media.mp4.box.VideoMediaHeaderBox;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Responsible for writing video frames to a mdat mp4 track
 * 
 */
public class VideoTrackWriter extends TrackWriter {
    private RandomAccessFile file;

    /**
     * Stays null, with width and height 0, if no key frame arrives or every build attempt throws.
     */
    private byte[] avcConfig;

    private int width;
    private int height;
    /**
     * Counts written frames; it gives the 1-based sample numbers used in the sync table.
     */
    private int frameCount = 0;

    public VideoTrackWriter(RandomAccessFile file, long timescale) {
        // Track id 2; only the video track gets the video media header and sync sample table.
        super(2);
        this.file = file;
        this.timescale = timescale;

        movie.getMdia().getMediaInformation().setVmhd(new VideoMediaHeaderBox());
        movie.getMdia().getMediaInformation().getStbl().setSyncSample(new SyncSampleAtom());
    }

    public void writeFrame(H264AccessUnit frame) throws IOException {
        byte[] frameBytes = null;
        // Conversion runs before any table or file change, so a failing frame is wrapped in
        // IOException and leaves both untouched.
        try {
            frameBytes = NalUtils.toLengthPrefixed(frame.getNalUnits());
        } catch (Exception e) {
            throw new IOException(e);
        }

        long delta = 0;

        // As for audio, each frame's stts entry holds the gap to the next frame; the newest frame
        // provisionally reuses the previous gap.
        if (lastTimestamp != -1) {
            delta = frame.getTimestamp() - lastTimestamp;
            // Replace the previous frame's provisional entry with the real gap; timestamps 0,
            // 3000, 6000 give entries 3000, 3000, 3000.
            movie.getMdia().getMediaInformation().getStbl().getTimeToSample().getEntryList().remove(
                    movie.getMdia().getMediaInformation().getStbl().getTimeToSample().getEntryList().size() - 1);
            addTimeToSample(delta);
        } else {
            // The first frame sets the start time used for the edit list and durations.
            startTime = frame.getTimestamp();
        }

        lastTimestamp = frame.getTimestamp();

        addTimeToSample(delta);

        addSampleSize(frameBytes.length);
        // Taken before the write, so the offset points at this frame's first byte.
        addChunkOffset(file.getFilePointer());

        file.write(frameBytes);

        // Incremented before the key frame check, so a key frame at the start is recorded as
        // sample 1.
        frameCount++;
        if (frame.getHeader().equals(FrameType.videoFrameKey)) {
            addSyncSample(frameCount);

            // A failed build is only printed, and avcConfig stays null, so the next key frame
            // tries again.
            if (avcConfig == null) {
                try {
                    avcConfig = NalUtils.buildDecoderConfig(frame.getNalUnits());
                    width = frame.getWidth();
                    height = frame.getHeight();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void configure() {
        super.configure();

        // These are 0 when no configuration was built, and they are narrowed to short for the
        // sample entry.
        movie.getTkhd().setWidth(width);
        movie.getTkhd().setHeight(height);
        movie.getTkhd().setAlternateGroup(0);
        movie.getTkhd().setVolume(0);

        movie.getMdia().getHandler().setComponentSubtype("vide");
        movie.getMdia().getHandler().setComponentName("VideoHandler");

        movie.getMdia().getMediaInformation().getStbl().getSampleDescription().setAvc1(new Avc1SampleEntry());
        movie.getMdia().getMediaInformation().getStbl().getSampleDescription().getAvc1().setWidth((short) width);
        movie.getMdia().getMediaInformation().getStbl().getSampleDescription().getAvc1().setHeight((short) height);

        movie.getMdia().getMediaInformation().getStbl().getSampleDescription().getAvc1().setConfigBytes(avcConfig);
        movie.getMdia().getMediaInformation().getStbl().getSampleDescription().getAvc1().setConfigType("avcC");

        // One sample-to-chunk entry, matching the single chunk offset recorded per frame.
        movie.getMdia().getMediaInformation().getStbl().getSampleToChunk().getEntryList()
                .add(new SampleToChunkEntry(1, 1, 1));
    }

    private void addTimeToSample(long delta) {
        SttsEntry entry = new SttsEntry(1, (int) delta);
        movie.getMdia().getMediaInformation().getStbl().getTimeToSample().getEntryList().add(entry);
    }

    private void addSampleSize(long sampleSize) {
        movie.getMdia().getMediaInformation().getStbl().getSampleSize().getSizeList().add(sampleSize);
    }

    private void addChunkOffset(long offset) {
        movie.getMdia().getMediaInformation().getStbl().getChunkOffset().getOffsetList().add(offset);
    }

    private void addSyncSample(int sampleIndex) {
        movie.getMdia().getMediaInformation().getStbl().getSyncSample().getSampleNumbers().add(sampleIndex);
    }

}
