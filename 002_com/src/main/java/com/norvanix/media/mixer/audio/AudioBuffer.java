package com.norvanix.media.mixer.audio;

import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;

import java.util.LinkedList;

/**
 * Simple audio buffer to store audio packets.
 *
 * todo use common buffer instead.
 */
@Deprecated
public class AudioBuffer {

    private final LinkedList<byte[]> buffer = new LinkedList<>();
    private final Resampler resampler;
    private boolean running = true;
    private long lastWriteTime = -1;
    private final String name;

    public AudioBuffer(float sampleRateIn, float sampleRateOut, String name) {
        this.resampler = ResamplerFactory.createResampler(sampleRateIn, sampleRateOut);
        this.name = name;
    }

    /**
     * Push audio packet to buffer
     *
     * todo think about usefullness of returning buffer length
     */
    public synchronized int write(byte[] in) {
        // Writes after close are ignored, but the buffered duration is still returned.
        if (running) {
            byte[] out = resampler.resample(in);
            buffer.add(out);
            lastWriteTime = System.currentTimeMillis();
        }
        // Assumes 20 ms per packet; for example 3 packets give 60.
        return buffer.size() * 20;
    }


    /**
     * Stop audio buffer and release the resampler
     */
    public synchronized void close() {
        if (running) {
            resampler.close();
            running = false;
        }
    }

    /**
     * Return buffered audio duration in milliseconds
     */
    public synchronized int getBufferedMillis() {
        return buffer.size() * 20;
    }

    /**
     * Return milliseconds elspsed since last buffer write occured
     */
    public synchronized long getIdleMillis() {
        // Before the first write lastWriteTime is -1, so the result is roughly the full epoch
        // millis.
        return System.currentTimeMillis() - lastWriteTime;
    }

    /**
     * Poll frame from of buffer queue
     */
    public synchronized byte[] poll() {
        return buffer.poll();
    }

    /**
     * Check if buffer containing any audio data
     */
    public synchronized boolean hasData() {
        //todo check for audio data: last bytes > 0 silence;
        return running && !buffer.isEmpty();
    }

    public String getName() {
        return name;
    }
}
