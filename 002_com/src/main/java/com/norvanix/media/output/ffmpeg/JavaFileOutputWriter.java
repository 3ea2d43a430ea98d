/*
 * Writes a recording to an MP4 or MPEG-TS file with Java container writers: init picks
 * Mp4FileWriter for .mp4 paths and TsWriter for any other path. Audio, when present, is always
 * recorded as AAC built by getEncodingAudioCodec, and tasks in another codec or channel count are
 * decoded and re-encoded first. The inherited timeHelper converts each task's time, and the task
 * is skipped when that yields -1. The result is turned into ticks of the track clock before the
 * container gets it. close releases the codecs and the container.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.audio.encoder.SampleRateResolver;
import com.norvanix.media.rtp.aac.AuMode;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.decoder.AudioPacketDecoder;
import com.norvanix.media.mp4.writer.Mp4FileWriter;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimestampOffset;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFileOutputWriter extends AbstractOutputWriter {

    private static Logger log = LoggerFactory.getLogger("FileFFOutputWriter");
    /**
     * Left as SAMPLES, so the unit checks in both write methods always convert milliseconds to
     * ticks.
     */
    private static TimestampUnit timescaleOut = TimestampUnit.SAMPLES;
    /**
     * Shared with the recorder and handed only to TsWriter.
     */
    private final TimestampOffset tsShifter;

    private IJavaWriter        writer;
    private FileRecordConfig   fileRecordConfig;
    private String             filePath;
    private AudioConfig        audioConfig;
    private VideoConfig        videoConfig;
    private AudioEncoder       audioPacketStreamEncoder;
    private Codec             farEndCodec;
    private AudioPacketDecoder audioPacketStreamDecoder;
    private boolean            initialized  = false;
    private boolean            destroyed    = false;
    /**
     * Sums audio payload lengths plus the value each video frame's getFlags returns.
     */
    private Long               recordSize   = 0L;

    /**
     * The incoming audio codec only decides whether audio is recorded; its own settings are
     * replaced by the configured recording codec. A cloned, initialised copy supplies the first
     * extradata and is closed right away, and the encoder is created from the original
     * farEndCodec. A failure to read extradata is only logged.
     */
    public JavaFileOutputWriter(String filePath,
                                Codec audioCodec,
                                VideoConfig videoConfig,
                                FileRecordConfig fileRecordConfig,
                                TimestampOffset tsShifter) {
        super(timescaleOut);
        this.videoConfig = videoConfig;
        this.filePath = filePath;
        this.fileRecordConfig = fileRecordConfig;
        this.tsShifter = tsShifter;

        if (audioCodec != null) {
            farEndCodec = getEncodingAudioCodec();
            // The time base is 1/sampleRate, e.g. 1/48000 for a 48000 Hz setting. Audio tick
            // conversion later uses its denominator.
            audioConfig = new AudioConfig(farEndCodec.getName(), new AVRational(1, farEndCodec.getSampleRate()), farEndCodec.getChannels());
            Codec codec = farEndCodec.clone();
            codec.init();
            try {
                audioConfig.setExtradata(codec.getEncoderExtradata());
            } catch (CodecException e) {
                log.error(e.getMessage(), e);
            }
            codec.close();
            audioPacketStreamDecoder = new AudioPacketDecoder();
            this.audioPacketStreamEncoder = AudioEncoderFactory.createEncoder(null, farEndCodec);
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
     * Refreshes the audio extradata from the encoder when the encoder is ready, and audioOnly
     * drops the video track for good. Only the first call opens a container; later calls repeat
     * just those two steps.
     */
    @Override
    public synchronized void init(boolean audioOnly) throws FFInitException {
        if (audioConfig != null && audioPacketStreamEncoder.isReady()) {
            try {
                audioConfig.setExtradata(audioPacketStreamEncoder.getExtradata());
            } catch (CodecException e) {
                throw new FFInitException("Vorbis codec already closed, " + e.getMessage());
            }
        }
        if (audioOnly) {
            videoConfig = null;
        }
        if (!initialized) {
            log.info("Init output writer '" + filePath + "'\n" + audioConfig +
                    "\n" + videoConfig);
            try {
                if (filePath.endsWith(".mp4")) {
                    // MP4 gets its track timescales directly: the audio sample rate and 90000 for
                    // video, with -1 for an absent track.
                    writer = new Mp4FileWriter(audioConfig != null ? audioConfig.getTimeBase().getDenominator() : -1L, videoConfig != null ? 90000L : -1L, filePath);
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
     * The shared final step for both direct and transcoded audio.
     */
    private void internalWriteAudio(AudioWriterTask task) throws WriteException {
        long timecode = task.getTimeInMS();
        byte[] bytes = task.getData();
        Codec codec = task.getCodec();
        if (log.isDebugEnabled())
            log.debug(timeHelper.printLog(timecode, "A"));
        timecode = timeHelper.convertAudioTime(timecode);
        // -1 from timeHelper means this sample is not written, and its bytes are not counted.
        if (timecode == -1) return;
        if (log.isDebugEnabled())
            log.debug("(A) timecode for write: " + codec.getName() + " " + timecode);
        if (TimestampUnit.SAMPLES.equals(timescaleOut)) {
            timecode = ClockUtils.msToTicks(timecode, audioConfig.getTimeBase().getDenominator());
            if (log.isDebugEnabled())
                log.debug("(A) timecode converted to samples: " + codec.getName() + " " + timecode);
        }
        recordSize += bytes.length;
        try {
            // The chunk carries the encoder's codec, the tick timecode and the task's original
            // time as sync; TsWriter builds its own timestamps from that sync value.
            writer.writeAudio(new AudioDataChunk(audioPacketStreamEncoder.getCodec(), bytes, timecode, task.getTimeInMS()));
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }



    @Override
    public synchronized void writeAudio(AudioWriterTask task) throws WriteException {
        super.writeAudio(task);
        Codec codec = task.getCodec();
        // transcode audio that does not match the recording codec
        if (!farEndCodec.equals(codec) || !farEndCodec.getChannels().equals(codec.getChannels())) {
            AudioDataChunk decoded = task.getAudioDataChunk();
            // A decode that yields no bytes drops the task. The encoder gets the source sample
            // rate and channel count and may return several packets. Each packet becomes its own
            // task with the packet's timestamp and sync.
            byte[] array = audioPacketStreamDecoder.decode(decoded);
            if (array != null && array.length > 0) {
                int sampleRate = SampleRateResolver.resolveSampleRate(codec);
                List<RtpPacket> packets = audioPacketStreamEncoder.encode(array, sampleRate,
                        codec.getChannels(), decoded.timecode, decoded.sync);
                if (packets != null && packets.size() > 0) {
                    for (RtpPacket packet : packets) {
                        AudioDataChunk chunk = new AudioDataChunk(farEndCodec, packet.getPayload(), packet.getTimestamp(), packet.getSync());
                        task = new AudioWriterTask(null, chunk);
                        internalWriteAudio(task);
                    }
                }
            }
            // Returning here keeps the original, untranscoded task from also being written.
            return;
        }
        internalWriteAudio(task);
    }

    /**
     * Video timing starts from the frame's sequence number, not the task time. The converted tick
     * value is set on the frame itself before it is handed over. Only H264AccessUnit frames are
     * accepted; any other frame fails the cast.
     */
    @Override
    public synchronized void writeVideo(VideoWriterTask task) throws WriteException {
        super.writeVideo(task);
        AbstractDepacketizer frame = task.getFrame();
        long timecode = task.getFrame().getSeqNumber();
        Codec codec = task.getCodec();
        if (log.isDebugEnabled())
            log.debug(timeHelper.printLog(timecode, "V"));
        timecode = timeHelper.convertVideoTime(timecode);
        if (timecode == -1) return;
        if (log.isDebugEnabled())
            log.debug("(V) timecode for write: " + codec.getName() + " " + timecode);
        if (TimestampUnit.SAMPLES.equals(timescaleOut)) {
            timecode = ClockUtils.msToTicks(timecode, videoConfig.getTimeBase().getDenominator());
            if (log.isDebugEnabled())
                log.debug("(V) timecode converted to samples: " + codec.getName() + " " + timecode);
        }
        recordSize += frame.getFlags();
        frame.setTimestamp(timecode);
        try {
            writer.writeVideo((H264AccessUnit) task.getFrame());
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    /**
     * Marks the writer destroyed before closing the container and only logs a container close
     * failure, so isDestroyed is true either way.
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

    /**
     * Delegates to the container, so init must already have opened one.
     */
    @Override
    public Long getDuration() {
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


    /**
     * Builds the AAC codec that every recording uses from the configured sample rate and channels,
     * with format parameters profile-level-id 1 and HBR mode.
     */
    static Codec getEncodingAudioCodec() {
        Codec audioCodec = AACFactory.create(new AudioSettings(Settings.RECORD_AUDIO_CODEC_SAMPLE_RATE.getValue(),
                Settings.RECORD_AUDIO_CODEC_CHANNELS.getValue(), 128000));

        List<FmtpParams> fmtpParams = new ArrayList<>();
        fmtpParams.add(new FmtpParams("profile-level-id", "1"));
        fmtpParams.add(new FmtpParams("mode", AuMode.HBR.toString()));
        audioCodec.setFormats(fmtpParams);

        return audioCodec;
    }
}
