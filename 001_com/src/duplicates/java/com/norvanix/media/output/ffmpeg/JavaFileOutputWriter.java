/*
 * Writes one record to an MP4 file or, for any other path, a TS file through an IJavaWriter opened
 * in init. Audio whose codec or channel count differs from the record codec is decoded to PCM and
 * re-encoded first. Each sample time is mapped by the inherited timeHelper; samples mapped to -1
 * are skipped and the rest converted to the track's time base before reaching the container
 * writer. close releases the codec helpers and the container writer and marks this writer
 * destroyed.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.mp4.Mp4Writer;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.transcoding.audio.AudioEncoder;
import com.norvanix.media.rtp.transcoding.audio.AudioEncoderFactory;
import com.norvanix.media.rtp.transcoding.audio.AudioPayloadType;
import com.norvanix.media.rtp.frame.video.rtp.RtpVideoFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.decoder.AudioPacketDecoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.RelativeTimestamp;
import com.norvanix.media.utils.TimeBase;
import com.norvanix.media.utils.TimeUtils;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * writer for mp4 or ts file
 */

public class JavaFileOutputWriter extends AbstractOutputWriter {

    private static Logger log = LoggerFactory.getLogger("FileFFOutputWriter");

    /**
     * Never reassigned here, so the SAMPLES conversion branches in both write paths always run.
     */
    private static TimeBase timescaleOut = TimeBase.SAMPLES;

    private final RelativeTimestamp tsShifter;

    private IJavaWriter writer;

    private FileRecordConfig fileRecordConfig;
    /**
     * Writable file
     */
    private String filePath;
    /**
     * Audio track configuration
     */
    private AudioConfig audioConfig;
    /**
     * Video track configuration
     */
    private VideoConfig videoConfig;
    /**
     * re-encodes audio whose codec or channel count differs from the record codec
     */
    private AudioEncoder audioPacketStreamEncoder;

    private AudioCodec farEndCodec;

    private AudioPacketDecoder audioPacketStreamDecoder;

    /**
     * Makes init open the container writer only once; later init calls only refresh audio
     * extradata.
     */
    private boolean initialized = false;

    private boolean destroyed = false;

    /**
     * Sum of payload bytes handed to the container writer, without any container overhead.
     */
    private Long recordSize = 0L;

    /**
     * Audio setup happens only when an audio codec is given; the audio time base is one over the
     * sample rate. Extradata comes from a clone that is initialized and closed just for this, and
     * a failure there is only logged.
     */
    public JavaFileOutputWriter(String filePath, AudioCodec audioCodec, VideoConfig videoConfig, FileRecordConfig fileRecordConfig, RelativeTimestamp tsShifter) {
        super(timescaleOut);
        this.videoConfig = videoConfig;
        this.filePath = filePath;
        this.fileRecordConfig = fileRecordConfig;
        this.tsShifter = tsShifter;
        if (audioCodec != null) {
            farEndCodec = getEncodingAudioCodec();
            audioConfig = new AudioConfig(farEndCodec.getName(), new AVRational(1, farEndCodec.getSampleRate()), farEndCodec.getChannels());

            AudioCodec tmpCodec = farEndCodec.clone();
            tmpCodec.init();
            try {
                audioConfig.setExtradata(tmpCodec.getEncoderExtradata());
            } catch (CodecException e) {
                log.error(e.getMessage(), e);
            }
            tmpCodec.close();

            audioPacketStreamDecoder = new AudioPacketDecoder();
            audioPacketStreamEncoder = AudioEncoderFactory.create(null, farEndCodec);
        }
    }

    @Override
    public FileRecordConfig getFileRecordConfig() {
        return fileRecordConfig;
    }

    @Override
    public synchronized void updateFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Extradata from the live encoder replaces the constructor's value when available.
     * playerOnlyAudio drops the video track before the container opens; MP4 gets the audio sample
     * rate and a 90000 video timescale, with -1 marking an absent track.
     */
    @Override
    public synchronized void init(boolean playerOnlyAudio) throws FFInitException {
        if (audioConfig != null) {
            if (audioPacketStreamEncoder.isExtradataAvailable()) {
                try {
                    audioConfig.setExtradata(audioPacketStreamEncoder.getExtradata());
                } catch (CodecException e) {
                    throw new FFInitException("Vorbis codec already closed, " + e.getMessage());
                }
            }
        }

        if (playerOnlyAudio) {
            videoConfig = null;
        }

        if (!initialized) {
            log.info("Init output writer '" + filePath + "'\n" + audioConfig + "\n" + videoConfig);

            try {
                if (filePath.endsWith(".mp4")) {
                    writer = new Mp4Writer(audioConfig != null ? audioConfig.getTimeBase().getDenominator() : -1,
                            videoConfig != null ? 90000 : -1, filePath);
                } else {
                    writer = new TsWriter(audioConfig, videoConfig, filePath, tsShifter);
                }
            } catch (IOException e) {
                throw new FFInitException(e);
            }
            log.debug("Writer has been successfully opened");

            initialized = true;
        }
    }

    /**
     * Converts the mapped millisecond time into audio time base units; the chunk carries the
     * encoder's codec plus the original millisecond time.
     */
    private void internalWriteAudio(AudioWriterTask writerTask) throws WriteException {
        long timecodeMs = writerTask.getTimeInMS();

        byte[] data = writerTask.getData();
        AudioCodec codec = writerTask.getCodec();

        if (log.isDebugEnabled()) {
            log.debug(timeHelper.printLog(timecodeMs, "A"));
        }

        long compositionTime = timeHelper.convertAudioTime(timecodeMs);

        // -1 means the sample is not written
        if (compositionTime == -1) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("(A) timecode for write: " + codec.getName() + " " + compositionTime);
        }

        if (TimeBase.SAMPLES.equals(timescaleOut)) {
            // TODO expecting that source mediaTime in timescale milliseconds
            compositionTime = TimeUtils.fromMillis(compositionTime, audioConfig.getTimeBase().getDenominator());

            if (log.isDebugEnabled()) {
                log.debug("(A) timecode converted to samples: " + codec.getName() + " " + compositionTime);
            }
        }

        recordSize += data.length;
        try {
            writer.writeAudio(new AudioDataChunk(
                    audioPacketStreamEncoder.getCodec(),
                    data, compositionTime,
                    writerTask.getTimeInMS()), null);
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask writerTask) throws WriteException {
        super.writeAudio(writerTask);

        AudioCodec taskCodec = writerTask.getCodec();

        // Matching codec and channel count pass straight through; otherwise decoded PCM is
        // re-encoded to farEndCodec, and one input chunk can give zero or several packets, each
        // written as its own task. An empty decode drops the chunk.
        if (farEndCodec.equals(taskCodec) && farEndCodec.getChannels().equals(taskCodec.getChannels())) {
            internalWriteAudio(writerTask);
        } else {
            AudioDataChunk audioDataChunk = writerTask.getAudioDataChunk();
            byte[] decodedPcmBuffer = audioPacketStreamDecoder.decode(audioDataChunk);

            if (decodedPcmBuffer != null && decodedPcmBuffer.length > 0) {
                // Payload id and channel count describe the incoming PCM, so both come from the
                // task's codec, not farEndCodec.
                int payloadId = AudioPayloadType.fromCodec(taskCodec);

                List<RtpPacket> encodedPackets = audioPacketStreamEncoder.encode(
                        decodedPcmBuffer,
                        payloadId,
                        taskCodec.getChannels(),
                        audioDataChunk.timecode,
                        audioDataChunk.timeInMs);

                if (encodedPackets != null && encodedPackets.size() > 0) {
                    for (RtpPacket packet : encodedPackets) {

                        AudioDataChunk audioDataChunk2 =
                                new AudioDataChunk(farEndCodec, packet.getData(), packet.getTimestamp(), packet.getTimeInMs());

                        internalWriteAudio(new AudioWriterTask(null, audioDataChunk2));
                    }
                }
            }
        }
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask writerTask) throws WriteException {
        super.writeVideo(writerTask);

        MediaFrame mediaFrame = writerTask.getFrame();

        long frameTimeStamp = writerTask.getFrame().getTimestamp();

        // Used only in debug messages.
        AudioCodec codec = writerTask.getCodec();
        if (log.isDebugEnabled()) {
            log.debug(timeHelper.printLog(frameTimeStamp, "V"));
        }

        // On success, the converted value overwrites the frame's own timestamp before writing, so
        // the caller's frame object is changed.
        long compositionTime = timeHelper.convertVideoTime(frameTimeStamp);
        // -1 means the frame is not written
        if (compositionTime == -1) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("(V) timecode for write: " + codec.getName() + " " + compositionTime);
        }

        if (TimeBase.SAMPLES.equals(timescaleOut)) {
            // TODO expecting that source mediaTime in timescale milliseconds
            compositionTime = TimeUtils.fromMillis(compositionTime, videoConfig.getTimeBase().getDenominator());

            if (log.isDebugEnabled()) {
                log.debug("(V) timecode converted to samples: " + codec.getName() + " " + compositionTime);
            }
        }

        recordSize += mediaFrame.getSize();

        mediaFrame.setTimestamp(compositionTime);
        try {
            // The frame must be an RtpVideoFrame; any other type fails with ClassCastException.
            writer.writeVideo((RtpVideoFrame) writerTask.getFrame(), null);
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    /**
     * Marks the writer destroyed before the container closes, so isDestroyed is true even if that
     * close fails, which is only logged.
     */
    @Override
    public synchronized void close() {
        if (audioPacketStreamEncoder != null) {
            audioPacketStreamEncoder.close();
        }

        if (audioPacketStreamDecoder != null) {
            audioPacketStreamDecoder.close();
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
        // Zero until init has opened the container writer.
        if (writer == null) {
            return 0L;
        }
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
}
