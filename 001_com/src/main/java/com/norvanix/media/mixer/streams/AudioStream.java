/*
 * Each incoming AudioPacket passes through convertToOutput, which resamples its bytes to float
 * samples at the mixer rate, scales them by the input's level and sets the silent flag from the
 * configured threshold. The buffer, running and the lock handed in by the caller come from
 * AbstractMixStream. Readiness and silence are judged from the first buffered sample only.
 */
package com.norvanix.media.mixer.streams;

import com.norvanix.media.generator.SoundLevelDetector;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

/**
 * Audio stream of a mixer input: resamples incoming packets to the mixer rate, applies the input
 * volume and marks silent samples.
 */
public class AudioStream extends AbstractMixStream<AudioPacket, AudioSample> {
    private final Resampler resampler;
    private final SoundLevelDetector silenceDetector;

    public AudioStream(MixerClock clock, long offset, float inputSampleRate, float outputSampleRate, String id,
                       MixerInput parent, Object lock, MixerConfig config) {
        super(clock, offset, id, parent, lock);
        this.resampler = ResamplerFactory.createResampler(inputSampleRate, outputSampleRate);
        this.silenceDetector = new SoundLevelDetector(config.getMixerAudioSilenceThreshold());
    }

    @Override
    protected AudioSample convertToOutput(AudioPacket packet) {
        AudioSample sample = new AudioSample(packet.timestamp, resampler.resampleToFloat(packet.data),
                packet.streamName, packet.label);
        // The factor is level / MAX_AUDIO_LEVEL, so half the maximum halves every sample; scaling
        // is skipped entirely at full level.
        if (packet.audioLevel != MixerInput.MAX_AUDIO_LEVEL) {
            sample.scale((float) packet.audioLevel / MixerInput.MAX_AUDIO_LEVEL);
        }
        // Silence is judged after scaling, so a turned-down input can count as silent.
        sample.silent = silenceDetector.isSilent(sample.samples);
        return sample;
    }

    /**
     * An empty buffer counts as silence.
     */
    @Override
    public boolean isNextFrameSilent() {
        synchronized (lock) {
            return buffer.isEmpty() || buffer.firstEntry().getValue().silent;
        }
    }

    @Override
    public ArrayList<AudioSample> poll(long syncTime, long step) {
        // The step is ignored; audio is taken by sync time alone.
        return poll(syncTime);
    }

    @Override
    protected void bufferExhausted() {
        parent.audioBufferExhausted();
    }

    @Override
    public boolean isReady(long syncTime) {
        synchronized (lock) {
            // Ready once the first buffered key is at or before the sync time: a first key of 980
            // is ready at sync time 1000, but a first key of 1020 is not.
            return !buffer.isEmpty() && buffer.firstKey() <= syncTime;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // The resampler is closed only while the stream is running, before the base class
            // close runs.
            if (running) {
                resampler.close();
                super.close();
            }
        }
    }

    @Override
    public String toString() {
        return "AudioStream " + super.toString();
    }
}
