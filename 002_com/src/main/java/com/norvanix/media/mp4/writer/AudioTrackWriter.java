/*
 * Writes one audio track's samples into the file shared with the video writer, and records each
 * sample's duration, size and starting offset in the sample tables that TrackWriter builds. Each
 * sample forms its own chunk. The sample rate and channel count come from the first sample only.
 * configure must therefore run after at least one writeSample call, or the mp4a entry gets zeros;
 * Mp4FileWriter calls it while building the moov box.
 */
package com.norvanix.media.mp4.writer;

import com.norvanix.media.mp4.box.Mp4aBox;
import com.norvanix.media.mp4.box.SampleToChunkAtom.SampleToChunkEntry;
import com.norvanix.media.mp4.box.SmhdBox;
import com.norvanix.media.mp4.box.TimeToSampleBox.SttsEntry;
import com.norvanix.media.processing.AudioDataChunk;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Responsible for writing audio samples to a mdat track in mp4 file
 * 
 */
public class AudioTrackWriter extends TrackWriter {
    /**
     * The same handle Mp4FileWriter gives the video writer, so samples of both tracks land in it
     * in arrival order.
     */
    private RandomAccessFile file;
    private int sampleRate;
    private int channels;

    /**
     * Track id 1 is fixed for audio, and the timescale gives the unit of the sample timecodes.
     */
    public AudioTrackWriter(RandomAccessFile file, long timescale) {
        super(1);

        this.file = file;

        this.timescale = timescale;

        movie.getMdia().getMediaInformation().setSmhd(new SmhdBox());
    }

    @Override
    public void configure() {
        super.configure();

        movie.getTkhd().setAlternateGroup(0);

        movie.getMdia().getHandler().setComponentSubtype("soun");
        movie.getMdia().getHandler().setComponentName("SoundHandler");

        // The mp4a entry is created only here, so the sample description stays empty until
        // configure runs.
        movie.getMdia().getMediaInformation().getStbl().getSampleDescription().setMp4a(new Mp4aBox());
        movie.getMdia().getMediaInformation().getStbl().getSampleDescription().getMp4a().setSampleRate(sampleRate);
        movie.getMdia().getMediaInformation().getStbl().getSampleDescription().getMp4a()
                .setChannelCount((short) channels);

        // A single sample-to-chunk entry, matching the one chunk offset added per sample.
        movie.getMdia().getMediaInformation().getStbl().getSampleToChunk().getEntryList()
                .add(new SampleToChunkEntry(1, 1, 1));
    }

    public void writeSample(AudioDataChunk sample) throws IOException {
        long delta = 0;
        // Each sample's stts entry holds the gap to the next timecode; the newest sample provisionally
        // reuses the previous gap, so the stts table always has one entry per sample,
        // for example timecodes 0, 1024, 2048 give durations 1024, 1024, 1024.
        if (lastTimestamp != -1) {
            delta = sample.timecode - lastTimestamp;
            // Drop the previous sample's provisional entry so it is replaced by the real gap.
            movie.getMdia().getMediaInformation().getStbl().getTimeToSample().getEntryList().remove(
                    movie.getMdia().getMediaInformation().getStbl().getTimeToSample().getEntryList().size() - 1);
            addTimeToSample(delta);
        } else {
            startTime = sample.timecode;
            // Later samples never change these values.
            sampleRate = sample.codec.getSampleRate();
            channels = sample.codec.getChannels();
        }

        lastTimestamp = sample.timecode;

        addTimeToSample(delta);
        addSampleSize(sample.data.readableBytes());
        // The file length taken before the write becomes this sample's offset, counted from the
        // start of the file being written.
        addChunkOffset(file.length());

        file.write(sample.data.array());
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

}
