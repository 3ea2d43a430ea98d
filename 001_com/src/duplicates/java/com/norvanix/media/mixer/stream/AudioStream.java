/*
 * Per-peer audio buffer that resamples each incoming frame's bytes to the output rate before
 * queuing it in the base stream's time-ordered map. Its buffered time is estimated from the number
 * of queued frames rather than from their timestamps.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-peer audio stream
 */
public class AudioStream extends BaseStream<AudioFrame, AudioFrame> {
    private static final Logger log = LoggerFactory.getLogger(AudioStream.class);
    /**
     * Audio resampler object
     */
    private final Resampler resampler;

    public AudioStream(
            MixerClock mixer,
            long offset,
            float inputSampleRate,
            float outputSampleRate,
            String id) {
        super(mixer, offset, id);
        // The resampler is created once per stream with fixed rates and is released in close.
        this.resampler = ResamplerFactory.create(inputSampleRate, outputSampleRate);
    }

    @Override
    public void add(AudioFrame frame) {
        synchronized (lock) {
            if (running) {
                if (log.isDebugEnabled()) log.debug("Add audio data " + frame.syncTime);
                // Resampling replaces the frame's data in place, before the base class rebases its
                // sync time by the offset.
                frame.data = resampler.resample(frame.data);
                super.add(frame);
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (running) {
                // The running guard means the resampler is closed at most once, since super.close
                // clears running.
                resampler.close();
                super.close();
            }
        }
    }

    @Override
    public long buffered() {
        synchronized (lock) {
            // Each queued frame counts as 20, so 5 frames report 100 whatever their sync times
            // are.
            return frames.size() * 20;
        }
    }

    @Override
    public String toString() {
        return "AudioStream " + super.toString();
    }

    @Override
    protected AudioFrame wrapFrame(AudioFrame frame) {
        return frame;
    }
}
