/*
 * Replacement for org.xiph.speex.SpeexDecoder of the JSpeex library, which Maven Central does not
 * serve: hands on to Debian's libspeex through the native library "jspeex"
 * (stubs/src/main/c/jspeex.c). processData decodes every frame of one packet; getProcessedData
 * hands out their 16-bit little-endian mono PCM. The native decoder is opened on the first
 * processData and freed once this object is unreachable. Only the members the server calls are here.
 */
package org.xiph.speex;

import org.slf4j.LoggerFactory;

public class SpeexDecoder {

    static {
        try {
            System.loadLibrary("jspeex");
        } catch (Throwable t) {
            LoggerFactory.getLogger(SpeexDecoder.class).error("Can not load lib: jspeex", t);
        }
    }

    private int mode;
    private int sampleRate;
    private boolean enhanced;
    private long handle;
    private byte[] processed = new byte[0];

    public boolean init(int mode, int sampleRate, int channels, boolean enhanced) {
        this.mode = mode;
        this.sampleRate = sampleRate;
        this.enhanced = enhanced;
        return channels == 1;
    }

    public void processData(byte[] data, int offset, int len) {
        if (handle == 0) {
            handle = open(mode, sampleRate, enhanced);
            if (handle == 0) {
                throw new IllegalStateException("Speex decoder mode " + mode + " can not be opened");
            }
            long h = handle;
            SpeexEncoder.CLEANER.register(this, () -> close(h));
        }
        processed = decode(handle, data, offset, len);
    }

    public int getProcessedData(byte[] data, int offset) {
        System.arraycopy(processed, 0, data, offset, processed.length);
        int size = processed.length;
        processed = new byte[0];
        return size;
    }

    private static native long open(int mode, int sampleRate, boolean enhanced);

    private static native byte[] decode(long handle, byte[] data, int offset, int len);

    private static native void close(long handle);
}
