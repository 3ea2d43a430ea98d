/*
 * Buffers one participant's audio for the mixer: each incoming byte frame is resampled to float
 * samples, scaled by its gain, flagged silent or not, and stored in the inherited frame map under
 * a free sync-time key. Resampling runs under its own resampleLock, so the shared lock is held
 * only for the short running checks and the map insert. Because close can run between these
 * stages, running is checked again at each stage. Both add and close take resampleLock before
 * lock, so the two never wait on each other in opposite order. When the buffer drains, onEmpty
 * calls startSync on the owning stream.
 */
package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.generator.SoundLevelDetector;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio Mixer stream. Resamples incoming audio and buffers it for mixing
 */
public class AudioStream extends MixerInputStream<ByteAudioFrame, AudioFrame> {
    private final static Logger LOG = LoggerFactory.getLogger(AudioStream.class);

    /**
     * Fixed frame length behind getBufferedDuration, which counts frames instead of measuring the
     * key span.
     */
    public static final int FRAME_DURATION_MS = 20;
    public static final int SAMPLE_BYTES = 2;
    private final Resampler resampler;
    private final SoundLevelDetector silenceDetector;
    /**
     * Serialises resampler use between add and close, so the resampler is not closed during a
     * conversion.
     */
    private final Object resampleLock = new Object();

    public AudioStream(MixerClock mixer, long timeOffset, float inputSampleRate, float outputSampleRate, String id, MixerStream stream, Object lock, MixerConfig config) {
        super(mixer, timeOffset, id, stream, lock);
        resampler = ResamplerFactory.createResampler(config.getAudioMixerOutputChannels(), inputSampleRate, outputSampleRate);
        silenceDetector = new SoundLevelDetector(config.getMixerAudioSilenceThreshold());
    }

    @Override
    public void add(ByteAudioFrame data) {
        // Quick exit for a stopped stream, taken before waiting on the resample lock.
        synchronized (lock) {
            if (!running) {
                return;
            }
        }
        final AudioFrame audioFrame;
        synchronized (resampleLock) {
            // Checked again after getting resampleLock, because close may have closed the
            // resampler while this thread waited.
            synchronized (lock) {
                if (!running) {
                    return;
                }
            }
            float[] resampled = resampler.resampleToFloat(data.data);
            audioFrame = new AudioFrame(data.timestamp, resampled, data.id, data.name);
            // Unity gain skips scaling; any other value, e.g. 0.5f from setGain(50), scales every
            // sample.
            if (data.gain != 1.0f) {
                audioFrame.scale(data.gain);
            }
            // isReady reads this flag from the oldest buffered frame.
            audioFrame.silent = silenceDetector.isSilent(audioFrame.samples);
        }
        synchronized (lock) {
            // close may have cleared the buffer while resampling ran, so a late frame is dropped
            // here.
            if (!running) return;
            if (LOG.isDebugEnabled()) LOG.debug("Add audio data " + audioFrame.timestamp);

            long syncTime = findFreeKey(audioFrame);
            audioFrame.setSyncTime(syncTime);
            frames.put(syncTime, audioFrame);
            lastInputTime = mixer.getTime();
        }
    }

    /**
     * Key is the frame time minus timeOffset, moved up by 1 ms per collision: timestamp 1000,
     * offset 200 gives 800, and gives 801 if 800 is taken.
     */
    private long findFreeKey(AudioFrame data) {
        long syncTime = data.getSyncTime() - timeOffset;
        while (frames.containsKey(syncTime)) {
            syncTime++;
        }
        return syncTime;
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Stops a second close early without taking resampleLock.
            if(!running) return;
        }
        synchronized (resampleLock) {
            synchronized (lock) {
                // Checked again because another close may have finished while this one waited for
                // the locks.
                if(running) {
                    resampler.close();
                    super.close();
                }
            }
        }

    }

    @Override
    public ArrayList<AudioFrame> pollFrames(long start, long end) {
        return null;
    }

    @Override
    protected void onEmpty() {
        stream.startSync();
    }

    @Override
    public boolean isReady(long time) {
        return false;
    }

    @Override
    public long getBufferedDuration() {
        synchronized (lock) {
            // Frame count times 20 ms, e.g. 5 buffered frames report 100 ms, whatever their keys.
            return frames.size() * FRAME_DURATION_MS;
        }
    }

    /**
     * The stream reports ready when it has nothing buffered, when its owning stream is BUFFERING,
     * or when its oldest frame is silent.
     */
    @Override
    public boolean isReady() {
        synchronized (lock) {
            if (frames.isEmpty()) {
                return true;
            }

            if (stream.getSync().equals(StreamState.BUFFERING))  {
                return true;
            }

            return frames.firstEntry().getValue().silent;
        }
    }

    @Override
    public String toString() {
        return "AudioStream " + super.toString();
    }

    @Override
    protected AudioFrame wrap(ByteAudioFrame frame) {
        // Used by the base class's add path; this class's own add builds AudioFrame from the
        // resampled data instead.
        return new AudioFrame(frame);
    }
}
