/*
 * Wraps a native Speex resampler whose state lives behind a 64-bit long handle. The constructor
 * opens the native state and sets the rates used by the base class. The base class calls process
 * with whole buffers while ready() is true, and close frees the handle once. Here process, close
 * and ready are all synchronized on the instance.
 */
package com.norvanix.media.transcoder.audio.resample.speexresampler.x8664;

import com.norvanix.media.ResourceType;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.speexresampler.AbstractSpeexResampler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A Speex audio resampler. The speex resampler is used for high quality audio
 * resampling of streaming data. The native resampler state is kept as a long handle.
 * </p>
 */
public class SpeexResampler extends AbstractSpeexResampler implements Resampler {

    private static Logger log = LoggerFactory.getLogger("_" + SpeexResampler.class.getName());
    /**
     * Native handle from open; 0 means the resampler is not open, which ready() checks.
     */
    private long resamplerState;

    static {
        String libName = "fprj";
        try {
            System.loadLibrary(libName);
        } catch (Throwable t) {
            log.error("Can not load lib: " + libName, t);
        }
    }

    /**
     * Instantiate a new Speex resampler instance.
     *
     * @param channels number of input channels
     * @param rateIn input rate
     * @param rateOut output rate
     */
    public SpeexResampler(int channels, int rateIn, int rateOut) {
        try {
            // If open fails, the handle stays 0, nothing is registered and resampling passes data
            // through unchanged.
            resamplerState = open(channels, rateIn, rateOut, quality);
            notifyResourceOpened();
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
        }

        this.channels = channels;
        this.inputRate = rateIn;
        this.outputRate = rateOut;
        // For example, 44100 in and 22050 out gives 0.5, so output buffers hold half the input
        // samples.
        this.rate = (float) rateOut / (float) rateIn;
    }

    public native long open(int channels, int rateIn, int rateOut, int quality);

    public native void close(long stateFull);

    public native void process(long stateFull, int channel, float[] inData, int inSize, float[] outData, int outSize);

    @Override
    public synchronized void process(int channels, float[] in, int inSize, float[] out, int outSize) {
        process(resamplerState, channels, in, inSize, out, outSize);
        // Adds the full length of the out array, or 0 when out is null.
        processedDataSize(out);
        if (log.isDebugEnabled()) {
            log.debug("process " + inSize + " " + outSize);
        }
    }

    @Override
    public synchronized void close() {
        if (log.isDebugEnabled()) {
            log.info("Close resampler: " + resamplerState);
        }

        // A repeated close returns here, so the native handle is never freed twice.
        if (closed) {
            return;
        }

        closed = true;

        close(resamplerState);

        notifyResourceClosed();

        // After this the debug log below always prints 0 as the state.
        resamplerState = 0;

        if (log.isDebugEnabled()) {
            log.info("has been closed success: " + resamplerState);
        }
    }

    @Override
    public synchronized boolean ready() {
        // Synchronized, so it sees the closed flag and handle that close writes.
        return !closed && resamplerState != 0;
    }

    @Override
    public long getId() {
        return resamplerState;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.AUDIO_RESAMPLER;
    }

    @Override
    public int getAverageProcessingTime() {
        return -1;
    }
}
