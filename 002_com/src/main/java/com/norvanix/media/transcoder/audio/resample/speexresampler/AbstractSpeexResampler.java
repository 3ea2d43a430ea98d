package com.norvanix.media.transcoder.audio.resample.speexresampler;

import com.norvanix.media.MediaResource;
import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.transcoder.audio.resample.Resampler;

/**
 * Base for the Speex resamplers: the native handle, open and close are left to subclasses, while
 * the shared path turns the input into floats and sizes the output from the rate.
 */
public abstract class AbstractSpeexResampler implements Resampler, MediaResource {

    protected int inputRate;
    protected int outputRate;
    protected float rate;
    protected boolean closed;
    protected int channels = 1;
    /**
     * Fixed at 10 and passed to the native open call in every subclass.
     */
    protected final int quality = 10;
    /**
     * Volatile so getProcessedDataSize can read it without taking the lock; the += updates are not
     * atomic, though.
     */
    protected volatile long processedDataSize = 0;

    /**
     * Resample input byte data.
     *
     * @param input input buffer
     * @return resampled data
     */
    @Override
    public byte[] resample(byte[] input) {
        // With equal rates the input array itself is returned, with no conversion and no copy, so
        // the caller gets back the same buffer it passed in.
        if (rate == 1.0f) {
            return input;
        }
        return NumberUtils.floatToByte(resample(input, input.length));
    }

    /**
     * Resample input byte data.
     *
     * @param input input buffer
     * @return resampled data
     */
    @Override
    public float[] resampleToFloat(byte[] input) {
        // Unlike resample(byte[]), this has no rate shortcut, so the bytes are always converted to
        // floats.
        return resample(input, input.length);
    }

    /**
     * Resample input float data.
     *
     * @param input input buffer
     * @return resampled data
     */
    @Override
    public float[] resample(float[] input) {
        return resample(input, input.length);
    }

    /**
     * Whether or not the resampler has been closed.
     *
     * @return true if closed, otherwise false
     */
    protected synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Resample input byte data.
     *
     * @param input input buffer
     * @param size  ignored; the whole array is resampled
     * @return resampled data
     */
    public synchronized float[] resample(byte[] input, int size) {
        // A resampler that never opened, or is closed, still converts the bytes to floats but
        // leaves the rate unchanged.
        if (!ready()) {
            return NumberUtils.byteToFloat(input);
        }

        float[] in = NumberUtils.byteToFloat(input);
        // Output length is the input length scaled by the rate and truncated; 160 samples from
        // 8000 to 16000 Hz give 320, and 441 samples from 44100 to 8000 Hz give 80.
        int outSize = (int) (in.length * rate);
        float[] out = new float[outSize];

        process(channels, in, in.length, out, outSize);

        return out;
    }

    /**
     * Resample input float data.
     *
     * @param input input buffer
     * @param size  ignored; the whole array is resampled
     * @return resampled data
     */
    public synchronized float[] resample(float[] input, int size) {
        // A resampler that is not ready returns the caller's array untouched.
        if (!ready()) {
            return input;
        }
        int outSize = (int) (input.length * rate);
        float[] out = new float[outSize];

        process(channels, input, input.length, out, outSize);

        return out;
    }

    @Override
    public String toString() {
        return AbstractSpeexResampler.class.getSimpleName() + " q:" + quality + " ch:" + channels + " closed:" + closed + " rate:" + rate;
    }

    @Override
    public int getInputRate() {
        return inputRate;
    }

    @Override
    public int getOutputRate() {
        return outputRate;
    }

    public abstract void process(int channels, float[] in, int inSize, float[] out, int outSize);

    public abstract boolean ready();

    @Override
    public String getName() {
        return "RESAMPLER:" + inputRate + "/" + outputRate;
    }

    @Override
    public long getProcessedDataSize() {
        return processedDataSize;
    }

    @Override
    public void processedDataSize(float[] out) {
        // A null output counts as zero.
        this.processedDataSize += out != null ? out.length : 0l;
    }

    protected void notifyResourceOpened() {
        NativeResourceMonitor.getInstance().registerResource(this);
    }

    protected void notifyResourceClosed() {
        NativeResourceMonitor.getInstance().unregisterResource(this);
    }


}
