/*
 * Writes an H.264 video track. Each frame is converted to length-prefixed form and appended to the
 * shared RandomAccessFile. It is recorded in the sample table as a time delta, a size, a chunk
 * offset and, for a key frame, a sync sample number. finish() runs after the last writeFrame and
 * fills the video header and the avc1 description from the config and dimensions of the first key
 * frame that yielded a config.
 */
package com.norvanix.media.mp4;

import com.norvanix.media.mp4.box.SampleToChunkAtom;
import com.norvanix.media.mp4.atom.SyncSampleAtom;
import com.norvanix.media.mp4.box.TimeToSampleBox;
import com.norvanix.media.mp4.box.VideoMediaHeaderBox;
import com.norvanix.media.mp4.atom.VisualSampleEntry;
import com.norvanix.media.rtp.frame.packetizer.h264.H264Converter;
import com.norvanix.media.rtp.frame.packetizer.video.PacketizeException;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.media.frame.timing.FrameType;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Serializes a Video track to a file. Intended for storing h264 encoded video streams.
 *
 */
public class VideoTrackWriter extends AbstractTrackWriter {
    private RandomAccessFile file;
    /**
     * Number of the last written sample, counted from 1, so sync sample numbers match positions in
     * the sample table.
     */
    private int sampleCount = 0;
    /**
     * Stays null until a key frame yields a config; finish passes it on as it is.
     */
    private byte[] codecConfig;
    private int width;
    private int height;

    /**
     * Constructs a VideoTrackWriter
     *
     * @param file      a RandomAccessFile instance where data will be serialized
     * @param timescale the timescale used for the movie
     */
    public VideoTrackWriter(RandomAccessFile file, long timescale) {
        // Defaults to track id 2, while the audio writer's matching constructor defaults to 1.
        this(file, timescale, 2);
    }

    /**
     * Constructs a VideoTrackWriter
     *
     * @param file     an instance of RandomAccessFile where data will be serialized
     * @param timescale the timescale used for the movie
     * @param trackId the track identifier
     */
    public VideoTrackWriter(RandomAccessFile file, long timescale, int trackId) {
        super(trackId);
        this.file = file;
        this.timescale = timescale;

        // Create the boxes used on video tracks
        movie.getMedia().getMediaInformation().addBox(new VideoMediaHeaderBox());

        // Only video tracks get a sync sample table, which lists the numbers of key frame samples.
        movie.getMedia().getMediaInformation().getSampleTable().addBox(new SyncSampleAtom());
    }

    public void writeFrame(RtpVideoFrame frame) throws IOException {
        byte[] data = null;
        try {
            // Converted before any table is touched, so a frame that fails adds no sample.
            data = H264Converter.toLengthPrefixed(frame.getData());
        } catch (Exception e) {
            throw new IOException(e);
        }

        // The first frame gets delta 0 and sets firstTimestamp; later frames get the RTP timestamp
        // gap. Example: timestamps 9000, 12000 and 15000 give deltas 0, 3000 and 3000, and a raw
        // duration of 6000.
        long delta = 0;

        if (lastTimestamp != -1) {
            delta = frame.getRtpTimestamp() - lastTimestamp;
        } else {
            firstTimestamp = frame.getRtpTimestamp();
        }

        lastTimestamp = frame.getRtpTimestamp();

        addSampleDelta(delta);
        addSampleSize(data.length);
        // The offset is read before writing, so it is where this sample's bytes start.
        addChunkOffset(file.getFilePointer());
        file.write(data);

        sampleCount++;

        // store info about key frames
        if (frame.getFrameType().equals(FrameType.videoFrameKey)) {
            // Example: if the third frame is a key frame, sampleCount is 3 and 3 is added.
            addSyncSample(sampleCount);
            // get video config
            if (codecConfig == null) {
                // If extraction fails, codecConfig stays null and the next key frame tries again.
                try {
                    codecConfig = H264Converter.extractCodecConfig(frame.getData());
                    // Width and height come from the same frame as the config, so they are set
                    // together.
                    width = frame.getWidth();
                    height = frame.getHeight();
                } catch (PacketizeException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void finish() {
        // The base class first fills the track id, times, durations and edit list, and the video
        // values are then set on the same boxes.
        super.finish();

        movie.getTrackHeader().setWidth(width);
        movie.getTrackHeader().setHeight(height);
        movie.getTrackHeader().setVolume(0);
        movie.getTrackHeader().setAlternateGroup(0);

        movie.getMedia().getHandler().setComponentSubtype("vide");
        movie.getMedia().getHandler().setComponentName("VideoHandler");

        // The avc1 entry is created only here, so width, height and config are copied in at
        // finish; width and height are cast to short.
        movie.getMedia().getMediaInformation()
                .getSampleTable().getSampleDescription().setAvc1Entry(new VisualSampleEntry());

        movie.getMedia().getMediaInformation().getSampleTable()
                .getSampleDescription().getAvc1Entry().setWidth((short) width);

        movie.getMedia().getMediaInformation().getSampleTable()
                .getSampleDescription().getAvc1Entry().setHeight((short) height);

        movie.getMedia().getMediaInformation().getSampleTable()
                .getSampleDescription().getAvc1Entry().setConfigBytes(codecConfig);

        movie.getMedia().getMediaInformation().getSampleTable()
                .getSampleDescription().getAvc1Entry().setConfigType("avcC");

        // One entry (first chunk 1, one sample per chunk, description 1) covers every chunk,
        // matching the single chunk offset written for each frame.
        movie.getMedia().getMediaInformation().getSampleTable().getSampleToChunk()
                .getEntryList().add(new SampleToChunkAtom.SampleToChunkEntry(1, 1, 1));
    }

    private void addSampleDelta(long delta) {
        // Each frame gets its own entry with a count of 1, and the delta is cast to int.
        TimeToSampleBox.SttsEntry entry = new TimeToSampleBox.SttsEntry(1, (int) delta);
        movie.getMedia().getMediaInformation().getSampleTable().getTimeToSample().getEntryList().add(entry);
    }

    private void addSampleSize(long size) {
        movie.getMedia().getMediaInformation().getSampleTable().getSampleSizeAtom().getEntrySizes().add(size);
    }

    private void addChunkOffset(long offset) {
        movie.getMedia().getMediaInformation().getSampleTable().getChunkOffsetAtom().getOffsetList().add(offset);
    }

    private void addSyncSample(int sampleNumber) {
        movie.getMedia().getMediaInformation().getSampleTable().getSyncSampleAtom().getSampleNumbers().add(sampleNumber);
    }
}
