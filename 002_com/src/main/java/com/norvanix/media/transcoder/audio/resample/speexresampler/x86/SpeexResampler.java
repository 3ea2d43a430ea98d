/*
 * Wraps a native Speex resampler whose state lives behind a 32-bit int handle. The constructor
 * opens the native state and fills the rate fields used by the base class. The base class calls
 * process with whole buffers while ready() holds, and close releases the handle once.
 */
package com.norvanix.media.transcoder.audio.resample.speexresampler.x86;

import com.norvanix.media.ResourceType;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.speexresampler.AbstractSpeexResampler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A Speex audio resampler. The speex resampler is used for high quality audio
 * resampling of streaming data. The native resampler state is kept as an int handle.
 * </p>
 */
public class SpeexResampler extends AbstractSpeexResampler implements Resampler {

    private static Logger log = LoggerFactory.getLogger("_" + SpeexResampler.class.getName());
    /**
     * Native handle from open; 0 means the resampler was never opened or has been closed, and
     * ready() relies on that.
     */
    private int resamplerState;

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
            // If open throws, the handle stays 0 and nothing is registered, but the fields below
            // are still set, so ready() is false and the base class returns input unresampled.
            resamplerState = open(channels, rateIn, rateOut, quality);
            notifyResourceOpened();
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
        }

        this.channels = channels;
        this.inputRate = rateIn;
        this.outputRate = rateOut;
        // For example, 16000 in and 48000 out gives 3.0, so the base class allocates output three
        // times the input length.
        this.rate = (float) rateOut / (float) rateIn;
    }

    public native int open(int channels, int rateIn, int rateOut, int quality);

    public native void close(int stateFull);

    public native void process(int stateFull, int channel, float[] inData, int inSize, float[] outData, int outSize);

    @Override
    public void process(int channels, float[] in, int inSize, float[] out, int outSize) {
        process(resamplerState, channels, in, inSize, out, outSize);
        // Counts the requested output size, not the number of samples the native call actually
        // wrote.
        processedDataSize += outSize;
    }

    @Override
    public synchronized void close() {
        if (log.isDebugEnabled()) {
            log.info("Close resampler: " + resamplerState);
        }

        // Makes close idempotent, so the native close and unregister run at most once.
        if (closed) {
            return;
        }

        closed = true;

        close(resamplerState);

        notifyResourceClosed();

        // Zeroing the handle keeps ready() false and makes getId() return 0 after closing.
        resamplerState = 0;
    }

    @Override
    public boolean ready() {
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
