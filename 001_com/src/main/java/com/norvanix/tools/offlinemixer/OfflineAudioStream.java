package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mixer.streams.AudioSample;
import com.norvanix.media.mixer.streams.AudioStream;
import com.norvanix.media.mixer.streams.MixerInput;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.Map.Entry;

/**
 * Audio stream of offline A/V stream
 */
public class OfflineAudioStream extends AudioStream {

    /**
     * Create new stream for {@code id}
     *
     * @param clock         mixer clock
     * @param frameDuration duration of single incoming frame in milliseconds
     * @param sampleRate    samples count per second
     * @param id            stream id
     * @param owner         owner
     * @param lock          lock used
     * @param config        mixer config
     */
    public OfflineAudioStream(MixerClock clock, float frameDuration, float sampleRate, String id, MixerInput owner, Object lock, MixerConfig config) {
        super(clock, 0L, frameDuration, sampleRate, id, owner, lock, config);
    }

    @Override
    public boolean isNextFrameSilent() {
        synchronized (lock) {
            // An empty buffer counts as silence, so a stream with no data does not count as
            // speaking.
            if (buffer.isEmpty()) {
                return true;
            }
            AudioSample sample = buffer.firstEntry().getValue();
            return sample.silent;
        }
    }

    @Override
    public AudioSample poll() {
        synchronized (lock) {
            if (buffer.isEmpty()) {
                // Records whether this stream supplied a sample to the current mix round.
                participatedInMix = false;
                return null;
            }
            participatedInMix = true;
            // The buffer is ordered by its long key, so samples leave in ascending key order.
            Entry<Long, AudioSample> entry = buffer.pollFirstEntry();
            return entry.getValue();
        }
    }
}
