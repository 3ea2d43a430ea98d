/*
 * Writes the audio and video of several named streams into one MP4 file through the Mp4FileWriter
 * that init creates. Each stream gets its own FFOutputWriterTimeHelper, which converts incoming
 * millisecond timecodes and holds the audio decoder and encoder used when incoming audio is not
 * already in the output codec. writeAudio either passes matching audio straight to
 * internalWriteAudio or decodes it to PCM and re-encodes it first, and both paths scale time to
 * the audio track clock. init must run before addStream, removeStream, the write methods or
 * getDuration, because the file writer is null until then.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.mp4.Mp4FileWriter;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.SampleRateResolver;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.media.utils.TimeUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer to write simultaneously multiple streams to file, library is implemented with java
 */
public class JavaMultipleFileOutputWriter extends AbstractOutputWriter {

    private static final Logger log = LoggerFactory.getLogger("JavaMultipleFileOutputWriter");

    /**
     * Because this is SAMPLES, the sample-conversion branches in internalWriteAudio and writeVideo
     * always run; the same unit goes to the superclass and to every time helper.
     */
    private static final TimestampUnit timescaleOut = TimestampUnit.SAMPLES;

    private IJavaWriter writer;
    private String filePath;
    private final Codec farEndCodec;
    private final AudioConfig audioConfig;

    private boolean initialized = false;
    private boolean destroyed = false;
    /**
     * Running total of payload bytes sent to the file writer: audio after any transcoding, plus
     * video frame sizes. Chunks or frames dropped by a time helper are not counted.
     */
    private Long recordSize = 0L;

    /**
     * One time helper per stream name, created on the first addStream and kept after removeStream,
     * so a re-added stream reuses its earlier helper.
     */
    private final HashMap<String, FFOutputWriterTimeHelper> timeHelpers = new HashMap<>();
    private final FileRecordConfig fileRecordConfig;

    /**
     * Constructor for creating a writer of multiple streams to the file path
     * @param filePath - out file path
     * @param fileRecordConfig - config of recorder
     */
    public JavaMultipleFileOutputWriter(String filePath, FileRecordConfig fileRecordConfig) {
        super(timescaleOut);
        this.filePath = filePath;
        this.fileRecordConfig = fileRecordConfig;
        // Every stream is written in this single output audio codec, whatever codec its input
        // uses.
        farEndCodec = JavaFileOutputWriter.getEncodingAudioCodec();

        // Audio config for creating a media stream
        audioConfig = new AudioConfig(
                farEndCodec.getName(),
                new AVRational(1, farEndCodec.getSampleRate()),
                farEndCodec.getChannels()
        );
        // A separate clone is opened only to read the encoder extradata for the audio track and is
        // then closed, so farEndCodec itself is not initialized here. If reading fails, the error
        // is logged and construction goes on without setting extradata.
        Codec extradataCodec = farEndCodec.clone();
        extradataCodec.init();
        try {
            audioConfig.setExtradata(extradataCodec.getEncoderExtradata());
        } catch (CodecException m) {
            log.error(m.getMessage(), m);
        }
        extradataCodec.close();
    }

    @Override
    public synchronized void addStream(String name) {
        if (!timeHelpers.containsKey(name)) {
            timeHelpers.put(name, new FFOutputWriterTimeHelper(timescaleOut, farEndCodec));
        }
        // The transcoder is reopened on every addStream call, including for a stream whose helper
        // already exists.
        timeHelpers.get(name).openAudioTranscoder();
        // The audio track clock is the timebase denominator, which is the output codec's sample
        // rate. The video track clock is the fixed 90000 that writeVideo scales to.
        writer.addStream(audioConfig.getTimeBase().getDenominator(), 90000, name);
    }

    @Override
    public synchronized void removeStream(String name) {
        // Only a known stream has a transcoder to close, but the removal is always forwarded to
        // the file writer.
        if (timeHelpers.containsKey(name)) {
            timeHelpers.get(name).closeAudioTranscoder();
        }
        writer.removeStream(name);
    }

    @Override
    public FileRecordConfig getFileRecordConfig() {
        return fileRecordConfig;
    }

    @Override
    public synchronized void updateFilePath(String filePath) {
        // Only the stored path changes; once init has run, the open Mp4FileWriter keeps writing to
        // the file it was created with.
        this.filePath = filePath;
    }

    @Override
    public synchronized void init(boolean rawDataOutput) throws FFInitException {
        // Repeated calls do nothing, so the file is opened at most once per instance.
        if (initialized) return;
        log.info("Init output multiple writer " + filePath);

        try {
            writer = new Mp4FileWriter(filePath);
        } catch (IOException e) {
            throw new FFInitException(e);
        }

        log.debug("Writer has been successfully opened");
        initialized = true;
    }

    private void internalWriteAudio(AudioWriterTask writerTask) throws WriteException {
        long timecode = writerTask.getTimeInMS();
        byte[] szdata = writerTask.getData();
        Codec codec = writerTask.getCodec();
        String streamName = writerTask.getStreamName();
        FFOutputWriterTimeHelper helper = timeHelpers.get(streamName);

        if (log.isDebugEnabled()) log.debug(helper.printLog(timecode, "A"));
        // A result of -1 from the helper means the chunk is dropped: nothing is written and
        // recordSize is unchanged.
        timecode = helper.convertAudioTime(timecode);
        if (timecode == -1) return;

        if (log.isDebugEnabled()) log.debug("(A) timecode for write: " + codec.getName() + " " + timecode);

        if (TimestampUnit.SAMPLES.equals(timescaleOut)) {
            // Converts the helper's millisecond time into units of the audio track clock, the
            // output codec's sample rate.
            timecode = TimeUtils.fromMillis(timecode, audioConfig.getTimeBase().getDenominator());
            if (log.isDebugEnabled()) log.debug("(A) timecode converted to samples: " + codec.getName() + " " + timecode);
        }

        recordSize += szdata.length;
        try {
            // The chunk is always labelled with farEndCodec, because any data reaching this point
            // is already in the output codec. The original millisecond time is passed alongside
            // the converted one.
            writer.writeAudio(new AudioDataChunk(farEndCodec, szdata, timecode, writerTask.getTimeInMS()), streamName);
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask writerTask) throws WriteException {
        super.writeAudio(writerTask);
        Codec codec = writerTask.getCodec();
        // Passthrough needs both equals() on the codec and the same channel count; any other audio
        // goes through the stream's decoder and encoder.
        boolean isFarEnd = farEndCodec.equals(codec) && farEndCodec.getChannels().equals(codec.getChannels());
        if (isFarEnd) {
            internalWriteAudio(writerTask);
        } else { // try to transcode if needed
            AudioDataChunk audioChunk = writerTask.getAudioDataChunk();
            AudioEncoder encoder = timeHelpers.get(writerTask.getStreamName()).getAudioEncoder();
            byte[] pcm = timeHelpers.get(writerTask.getStreamName()).getAudioDecoder().decode(audioChunk);
            // Null or empty PCM from the decoder writes nothing for this chunk.
            if (pcm != null && pcm.length > 0) {
                // One decoded chunk can yield several encoded packets. Each packet's payload, RTP
                // timestamp and sync value become a new task that goes through the same conversion
                // and write path as passthrough audio.
                List<RtpPacket> rtpAudioPackets = encoder.encode(pcm, SampleRateResolver.resolveSampleRate(codec), codec.getChannels(), audioChunk.timecode, audioChunk.sync);
                if (rtpAudioPackets != null && rtpAudioPackets.size() > 0) {
                    for (RtpPacket packet : rtpAudioPackets) {
                        AudioDataChunk chunk = new AudioDataChunk(farEndCodec, packet.getPayload(), packet.getTimestamp(), packet.getSync());
                        AudioWriterTask task = new AudioWriterTask(null, chunk, writerTask.getStreamName());
                        internalWriteAudio(task);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask writerTask) throws WriteException {
        super.writeVideo(writerTask);
        MediaFrame frame = writerTask.getMediaFrame();
        long timecode = frame.getTimestamp();
        Codec codec = writerTask.getCodec();
        String streamName = writerTask.getStreamName();
        FFOutputWriterTimeHelper helper = timeHelpers.get(streamName);

        if (log.isDebugEnabled()) log.debug(helper.printLog(timecode, "V"));
        // As with audio, -1 from the helper drops the frame before it is counted or written.
        timecode = helper.convertVideoTime(timecode);
        if (timecode == -1) return;

        if (log.isDebugEnabled()) log.debug("(V) timecode for write: " + codec.getName() + " " + timecode);

        if (TimestampUnit.SAMPLES.equals(timescaleOut)) {
            // Video timestamps are scaled with the fixed 90000 track clock the video track was
            // created with.
            timecode = TimeUtils.fromMillis(timecode, 90000);
            if (log.isDebugEnabled()) log.debug("(V) timecode converted to samples: " + codec.getName() + " " + timecode);
        }

        recordSize += frame.getSize();
        // The converted value is the frame's RTP timestamp, which the video track writer reads.
        frame.setRtpTimestamp(timecode);
        try {
            // The frame must be an RtpVideoFrame; any other MediaFrame type fails this cast with a
            // ClassCastException.
            writer.writeVideo((RtpVideoFrame) frame, writerTask.getStreamName());
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    @Override
    public synchronized void close() {
        // Each helper's decoder and encoder is released before the file is closed. destroyed is
        // set even if closing the file then fails; that failure is logged, not thrown.
        for (FFOutputWriterTimeHelper helper : timeHelpers.values()) {
            if (helper.getAudioDecoder() != null) helper.getAudioDecoder().close();
            if (helper.getAudioEncoder() != null) helper.getAudioEncoder().close();
        }
        destroyed = true;

        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                log.error("Failed to close writer " + filePath, e);
            }
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public Long getDuration() {
        // Delegates to the file writer, so this needs init to have run.
        return writer.getDuration();
    }

    @Override
    public Long getRecordSize() {
        return recordSize;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void saveStartMediaTime(String streamName) {
        writer.saveStartMediaTime(streamName);
    }

    @Override
    public void savePauseTimeInMS(long pauseTimeInMS, String streamName) {
        writer.savePauseTimeInMS(pauseTimeInMS, streamName);
    }
}
