/*
 * Stand-in for org.xiph.speex.SpeexDecoder of the JSpeex library, which Maven Central does not
 * serve. It holds the settings the server gives it but contains no Speex engine: processData
 * refuses to decode. Only the members the server calls are here.
 */
package org.xiph.speex;

public class SpeexDecoder {

    private int mode;
    private int sampleRate;
    private int channels;
    private boolean enhanced;

    public boolean init(int mode, int sampleRate, int channels, boolean enhanced) {
        this.mode = mode;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.enhanced = enhanced;
        return true;
    }

    public void processData(byte[] data, int offset, int len) {
        throw new UnsupportedOperationException("No Speex engine in this build (mode " + mode + ", " + sampleRate
                + " Hz, " + channels + " ch, enhanced " + enhanced + ")");
    }

    public int getProcessedData(byte[] data, int offset) {
        throw new UnsupportedOperationException("No Speex engine in this build");
    }
}
