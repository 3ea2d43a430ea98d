/*
 * Defines a sample-rate converter. It takes byte or float samples and returns them at the output
 * rate, exposes both rates, and frees its resources on close.
 */
package com.norvanix.media.transcoder.audio.resample;

public interface Resampler {
    
    public static int HIGH_QUALITY = 1;    
    public static int BUFFER = 4096;

    public byte[] resample(byte[] samples);
    public float[] resampleToFloat(byte[] samples);
        
    public float[] resample(float[] samples);
    
    
    public void close();
    
    public int getInputRate();
    public int getOutputRate();
    
    
}
