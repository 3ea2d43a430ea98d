/*
 * Replacement for org.xiph.speex.SpeexEncoder of the JSpeex library, which Maven Central does not
 * serve: hands on to Debian's libspeex through the native library "jspeex"
 * (stubs/src/main/c/jspeex.c). PCM is 16-bit little-endian mono; processData codes each whole frame
 * of its input (mode 0: 160 samples, 1: 320, 2: 640) into one packet, which getProcessedData hands
 * out. The native encoder is opened on the first processData with the settings given until then,
 * and freed once this object is unreachable. Only the members the server calls are here.
 */
package org.xiph.speex;

import java.lang.ref.Cleaner;

import org.slf4j.LoggerFactory;

public class SpeexEncoder {

    static final Cleaner CLEANER = Cleaner.create();

    static {
        try {
            System.loadLibrary("jspeex");
        } catch (Throwable t) {
            LoggerFactory.getLogger(SpeexEncoder.class).error("Can not load lib: jspeex", t);
        }
    }

    private final Encoder encoder = new Encoder();
    private int mode;
    private int quality;
    private int sampleRate;
    private long handle;
    private byte[] processed = new byte[0];

    public boolean init(int mode, int quality, int sampleRate, int channels) {
        this.mode = mode;
        this.quality = quality;
        this.sampleRate = sampleRate;
        return channels == 1;
    }

    public Encoder getEncoder() {
        return encoder;
    }

    public boolean processData(byte[] data, int offset, int len) {
        if (handle == 0) {
            // Encoder settings are read only here, so setters called after the first processData
            // have no effect, unlike JSpeex, whose getEncoder returns the live encoder.
            handle = open(mode, quality, sampleRate, encoder.complexity, encoder.vbr, encoder.vbrQuality);
            if (handle == 0) {
                throw new IllegalStateException("Speex encoder mode " + mode + " can not be opened");
            }
            long h = handle;
            CLEANER.register(this, () -> close(h));
        }
        processed = code(handle, data, offset, len);
        return true;
    }

    public int getProcessedData(byte[] data, int offset) {
        System.arraycopy(processed, 0, data, offset, processed.length);
        int size = processed.length;
        processed = new byte[0];
        return size;
    }

    private static native long open(int mode, int quality, int sampleRate, int complexity, boolean vbr, float vbrQuality);

    private static native byte[] code(long handle, byte[] pcm, int offset, int len);

    private static native void close(long handle);

    /**
     * Encoder settings, applied when the native encoder opens.
     */
    public static class Encoder {
        private int complexity;
        private boolean vbr;
        private float vbrQuality;

        public void setComplexity(int complexity) {
            this.complexity = complexity;
        }

        public void setVbr(boolean vbr) {
            this.vbr = vbr;
        }

        public void setVbrQuality(float vbrQuality) {
            this.vbrQuality = vbrQuality;
        }
    }
}
