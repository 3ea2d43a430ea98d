package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mixer.streams.AudioPacket;
import com.norvanix.media.mixer.streams.MixerInput;
import com.norvanix.media.mixer.streams.NullVideoStream;
import com.norvanix.media.mixer.streams.VideoChunk;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * A/V stream for offline mixing
 */
public class OfflineAVStream extends MixerInput {

    /**
     * Create new A/V stream for {@code id}
     *
     * @param clock     mixer clock used
     * @param id        stream ID
     * @param sessionId media session ID on which mixer receiving this stream
     * @param audio     whether we should receive audio
     * @param video     whether we should receive video
     * @param config    mixer config
     */
    public OfflineAVStream(MixerClock clock, String id, String sessionId, boolean audio, boolean video, MixerConfig config) {
        // The zero passed to the base constructor fixes this stream's start time, so offline
        // streams have no wall-clock offset.
        super(clock, 0L, id, sessionId, audio, video, config);
    }

    @Override
    public void addVideo(YUVFrame frame, String source) {
        synchronized (lock) {
            if (!running) {
                return;
            }
            lastName = source;
            if (feedingSessionVideoMuted) {
                if (nullVideoStream == null) {
                    // A muted feeding session gets a placeholder video stream instead of real
                    // frames, created once and then reused.
                    nullVideoStream = new NullVideoStream(clock, 0L, id, this, lock, source, label, config);
                }
            } else {
                if (videoStream == null) {
                    videoStream = new OfflineVideoStream(clock, id, this, lock, config);
                }
                // The frame is held across the add so it stays referenced while the chunk wraps
                // it; the caller keeps its own reference.
                frame.incrementRef();
                videoStream.add(new VideoChunk(frame, source, label));
                frame.decrementRef();
            }
        }
    }

    @Override
    public void addAudio(byte[] data, long timestamp, String source) {
        synchronized (lock) {
            if (!running) {
                return;
            }
            lastName = source;
            if (!hasVideoStream() && feedingSessionHasVideo) {
                // A placeholder video stream keeps a slot in the video layout while only audio has
                // arrived for a session that advertises video.
                nullVideoStream = new NullVideoStream(clock, 0L, id, this, lock, source, label, config);
            }
            if (audioStream == null) {
                // Assumes 16-bit samples and 20 ms framing: a 3840-byte packet with 2 output
                // channels gives 3840*1000/2/20/2 = 48000, derived from the first packet only.
                int frameDuration = data.length * 1000 / 2 / 20 / config.getAudioMixerOutputChannels();
                audioStream = new OfflineAudioStream(clock, frameDuration, config.getAudioMixerOutputSampleRate(), id, this, lock, config);
            }
            AudioPacket packet = new AudioPacket(timestamp, data, source, label);
            packet.setAudioLevel(audioLevel);
            audioStream.add(packet);
        }
    }
}
