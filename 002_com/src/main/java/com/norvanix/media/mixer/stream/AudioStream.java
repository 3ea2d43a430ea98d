/*
 * Audio buffer that resamples each incoming packet's data from the input rate to the output rate
 * before storing it in the time-ordered base buffer, and releases the resampler on close. Buffered
 * duration counts packets, assuming 20 ms each.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioStream extends BaseStream<AudioPacket, AudioPacket> {

    private static final Logger LOG = LoggerFactory.getLogger(AudioStream.class);

    private final Resampler resampler;

    public AudioStream(MixerClock clock, long syncDelay, float inputRate, float outputRate, String name) {
        super(clock, syncDelay, name);
        this.resampler = ResamplerFactory.createResampler(inputRate, outputRate);
    }

    @Override
    public void add(AudioPacket obj) {
        synchronized (lock) {
            if (running) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Add audio data " + obj.timestamp);
                }
                // Replaces the payload in place, so the caller's AudioPacket object now carries
                // the resampled bytes.
                obj.data = resampler.resample(obj.data);
                super.add(obj);
            }
        }
    }

    @Override
    protected AudioPacket wrap(AudioPacket obj) {
        return obj;
    }

    @Override
    public void close() {
        synchronized (lock) {
            // The running check keeps the resampler from being closed twice; super.close clears
            // running.
            if (running) {
                resampler.close();
                super.close();
            }
        }

    }

    @Override
    public long getBufferedDuration() {
        synchronized (lock) {
            // Counts packets rather than the timestamp span: five buffered packets report 100 ms.
            return frames.size() * 20;
        }
    }

    @Override
    public String toString() {
        return "AudioStream " + super.toString();
    }
}
