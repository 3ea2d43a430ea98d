/*
 * Generates synthetic audio and video frames and writes them straight into a FileRecorder, so a
 * recording can be produced without a live stream. Construction builds an AAC codec and encodes
 * one audio packet, whose buffer is then reused as the payload of every audio frame. It also
 * prepares a video encoder fed with frames from the default watermark decoder provider. Each of
 * the three write methods advances its own position cursor in milliseconds and, on each step,
 * emits frames until the newest timestamp passes that cursor. writeInterleaved and writeAudioUntil
 * share the audio counters, and writeInterleaved and writeVideoUntil share the video and key-frame
 * counters, so mixing calls continues the same timelines.
 */
package com.norvanix.recording;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.rtp.aac.AuMode;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.tables.AudioWatermark;
import com.norvanix.media.overlay.watermark.DecoderProvider;
import com.norvanix.media.watermark.WatermarkCache;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRecorderDataInjector {

    private static final Logger LOG = LoggerFactory.getLogger("FileRecorderDataInjector");

    private MediaClient mediaClient;
    private FileRecorder fileRecorder;
    private int width;
    private int height;
    private Codec audioCodec;
    private ChannelBuffer audioBuffer;
    private VideoPacketStreamEncoder videoSession;
    /**
     * Cursor time, in ms, at which a key frame was last forced; the gap to the current cursor is
     * compared against gopMs.
     */
    private long lastKeyFrameTime = 0;
    /**
     * Timestamp in ms of the newest audio frame written; the inner loops keep writing until it
     * passes the current cursor.
     */
    private long lastAudioTime = 0;
    private long lastVideoTime = 0;
    /**
     * Pre-incremented before use, so the first audio frame is stamped frameDuration(1), not 0.
     */
    private int audioFrameIndex = 0;
    /**
     * Index of the next video frame; its timestamp is index times 333 ms.
     */
    private int videoFrameIndex = 0;
    /**
     * Cursor of writeInterleaved, advanced 10 ms per step; writeVideoUntil and writeAudioUntil
     * keep separate cursors in videoPosition and audioOnlyPosition.
     */
    private long audioPosition;
    private DecoderProvider decoderProvider;
    private long videoPosition;
    private long audioOnlyPosition;

    /**
     * Runs init at once, so the codec, the audio payload and the video encoder are built during
     * construction.
     */
    FileRecorderDataInjector(MediaClient mediaClient, FileRecorder fileRecorder, int width, int height) {
        this.mediaClient = mediaClient;
        this.fileRecorder = fileRecorder;
        this.width = width;
        this.height = height;
        init();
    }

    private void init() {
        // AAC at the configured record sample rate and channel count, at 128000 bit/s.
        audioCodec = AACFactory.create(new AudioSettings(
                Settings.RECORD_AUDIO_CODEC_SAMPLE_RATE.getValue(),
                Settings.RECORD_AUDIO_CODEC_CHANNELS.getValue(),
                128000));

        // The fmtp parameters profile-level-id 1 and AU mode HBR are set on the codec before
        // readFirstAudioBuffer creates an encoder from it.
        List<FmtpParams> formats = new ArrayList<FmtpParams>();
        formats.add(new FmtpParams("profile-level-id", "1"));
        formats.add(new FmtpParams("mode", AuMode.HBR.toString()));

        audioCodec.setFormats(formats);

        audioBuffer = readFirstAudioBuffer();
        // On failure init stops here, so the video encoder and decoder provider stay unset.
        if (audioBuffer == null) {
            LOG.error("Can not create empty audio data");
            return;
        }

        videoSession = new VideoPacketStreamEncoder(mediaClient, fileRecorder.getVideoConfig().getCodec());
        videoSession.init(fileRecorder.getVideoConfig());
        // An I-frame is requested up front because writeInterleaved forces no key frame at
        // position 0.
        videoSession.requestIFrame();
        decoderProvider = WatermarkCache.getDefaultWatermark();
    }

    /**
     * Fill record file with audio and video track interleaved (A - V - A - V) every 10 ms
     * @param until time until records frames
     * @param gopMs gop duration
     * @throws FFInitException if the recorder can not be initialized
     */
    public void writeInterleaved(long until, long gopMs) throws FFInitException {
        // On each outer step audio catches up to the cursor, then video, then the cursor moves 10
        // ms. Example from a fresh state at 48000 Hz AAC: at position 0 one audio frame stamped 21
        // ms is written, then video frames stamped 0 and 333 ms, because each loop stops only once
        // its newest timestamp is past the cursor.
        while(audioPosition < until) {
            while (lastAudioTime <= audioPosition) {
                lastAudioTime = frameDuration(++audioFrameIndex);
                AudioWriterTask audioTask = createAudioTask(audioBuffer, lastAudioTime);
                // The recorder is initialised before every write here; an FFInitException from it
                // propagates to the caller.
                fileRecorder.init();
                fileRecorder.writeAudio(audioTask);
            }
            while (lastVideoTime <= audioPosition) {
                lastVideoTime = videoFrameIndex * 333;
                boolean isKeyFrame = false;
                // A key frame is forced once more than gopMs has passed since the last one,
                // measured on the audio cursor rather than on the video timestamp.
                if (audioPosition - lastKeyFrameTime > gopMs) {
                    isKeyFrame = true;
                    lastKeyFrameTime = audioPosition;
                }
                VideoWriterTask videoTask = createVideoTask(videoSession, lastVideoTime, isKeyFrame);
                // A null task means the encoder produced no packets; the frame index still
                // advances so timestamps stay on the 333 ms grid.
                if (videoTask != null) {
                    fileRecorder.init();
                    fileRecorder.writeVideo(videoTask);
                }
                videoFrameIndex++;
            }
            audioPosition += 10;
        }
    }

    /**
     * Fill record file with video track only until specified time in ms
     * @param until time until records frames
     * @param gopMs gop duration
     * @throws FFInitException if the recorder can not be initialized
     */
    public void writeVideoUntil(long until, long gopMs) throws FFInitException {
        while(videoPosition < until) {
            while (lastVideoTime <= videoPosition) {
                lastVideoTime = videoFrameIndex * 333;
                boolean isKeyFrame = false;
                // Unlike writeInterleaved, position 0 also forces a key frame here.
                if (videoPosition - lastKeyFrameTime > gopMs || videoPosition == 0) {
                    isKeyFrame = true;
                    lastKeyFrameTime = videoPosition;
                    LOG.info("kframe Request");
                }
                VideoWriterTask videoTask = createVideoTask(videoSession, lastVideoTime, isKeyFrame);
                if (videoTask != null) {
                    if (videoTask.getFrame().getHeader().equals(FrameType.videoFrameKey)) {
                        LOG.info("kFrame");
                    }
                    // No init call here, so the recorder must already be initialised, as
                    // testFileNamesTimestamps does before writing.
                    fileRecorder.writeVideo(videoTask);
                }
                videoFrameIndex++;
            }
            // The cursor moves one video frame step, 333 ms, per outer iteration.
            videoPosition += 333;
        }
    }

    /**
     * Fill record file with audio track only until specified time in ms
     * @param until time until records frames
     * @throws FFInitException if the recorder can not be initialized
     */
    public void writeAudioUntil(long until) throws FFInitException {
        while(audioOnlyPosition < until) {
            while (lastAudioTime <= audioOnlyPosition) {
                lastAudioTime = frameDuration(++audioFrameIndex);
                AudioWriterTask audioTask = createAudioTask(audioBuffer, lastAudioTime);
                fileRecorder.writeAudio(audioTask);
            }
            // The cursor moves by one audio frame: 21 ms for AAC at 48000 Hz, or 20 ms for other
            // codecs.
            audioOnlyPosition += frameDuration(1);
        }
    }

    /**
     * Shifts the video timeline: with index 2 the next video frame is stamped 666 ms.
     */
    public void setVideoFrameIndex(int frameIndex) {
        this.videoFrameIndex = frameIndex;
    }



    /**
     * Wraps the shared encoded payload in an audio chunk carrying its timestamp both in ms and in
     * codec clock ticks at the audio sample rate.
     */
    private AudioWriterTask createAudioTask(ChannelBuffer audioBuffer, long timestamp) {
        final long timecode = ClockUtils.msToTicks(timestamp, audioCodec.getSampleRate());
        AudioDataChunk audioChunk = new AudioDataChunk(audioCodec, audioBuffer, timecode, timestamp);
        AudioWriterTask task = new AudioWriterTask(fileRecorder, audioChunk);
        return task;

    }

    /**
     * Returns the end time in ms of audio frame number, computed from the count rather than summed
     * per frame, so integer truncation does not build up. AAC frames hold 1024 samples: at 48000
     * Hz frame 1 gives 1024000 / 48000 = 21 ms and frame 3 gives 64 ms; other codecs use 20 ms per
     * frame.
     */
    private long frameDuration(int number) {
        if ("mpeg4-generic".equalsIgnoreCase(audioCodec.getName()))
            return 1024L * number * 1000 / audioCodec.getSampleRate();
        else
            return 20 * number;
    }

    /**
     * Encodes a 20 ms buffer from AudioWatermark until the encoder yields packets; the limit check
     * runs after each encode, so null is returned on the twelfth call, once retry exceeds 10.
     */
    private ChannelBuffer readFirstAudioBuffer() {
        AudioEncoder encoder = AudioEncoderFactory.createEncoder(null, audioCodec);
        int sampleRate = audioCodec.getSampleRate();
        int retry = 0;
        List<RtpPacket> packets;
        // Encode a 20 ms silent frame until the encoder outputs a packet, giving up after the retry limit
        do {
            int channels = audioCodec.getChannels();
            byte[] frame = AudioWatermark.createBuffer(sampleRate, channels, 20);
            packets = encoder.encode(frame, sampleRate, channels, 0, 0);
            if (retry > 10) {
                return null;
            }
            retry++;
        } while (packets == null || packets.size() == 0);
        // The encoder is reset after use, and only the first packet's buffer is kept.
        encoder.reset();
        return packets.get(0).getBuffer();
    }

    /**
     * Decodes a watermark frame at the configured size, stamps it in ms and in ticks of the video
     * codec's getSampleRate value, forces an I-frame when asked and encodes it. Returns a task
     * built from the encoder's stats, or null when encoding yielded no packets.
     */
    private VideoWriterTask createVideoTask(VideoPacketStreamEncoder encoder, long timestamp, boolean keyFrame) {

        final Codec audioCodec = fileRecorder.getVideoConfig().getCodec();

        DecoderResult r = decoderProvider.decode(new DecoderVideoResolution(width, height));
        r.setTimecode(ClockUtils.msToTicks(timestamp, audioCodec.getSampleRate()));
        r.setSyncTime(timestamp);
        if(keyFrame) {
            encoder.requestIFrame();
        }

        List<RtpPacket> encoded = encoder.encode(r);

        AbstractDepacketizer stats = null;
        boolean hasEncoded = encoded != null && encoded.size() > 0;
        if (hasEncoded) {
            stats = encoder.getStats();
            final VideoWriterTask task = new VideoWriterTask(fileRecorder, audioCodec, stats);
            return task;
        }
        return null;
    }

    public FileRecorder getFileRecorder() {
        return fileRecorder;
    }
}
