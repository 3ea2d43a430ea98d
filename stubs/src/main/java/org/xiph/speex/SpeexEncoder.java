/*
 * Stand-in for org.xiph.speex.SpeexEncoder of the JSpeex library, which Maven Central does not
 * serve. It holds the settings the server gives it but contains no Speex engine: processData
 * refuses to code. Only the members the server calls are here.
 */
package org.xiph.speex;

public class SpeexEncoder {

    private final Encoder encoder = new Encoder();
    private int mode;
    private int quality;
    private int sampleRate;
    private int channels;

    public boolean init(int mode, int quality, int sampleRate, int channels) {
        this.mode = mode;
        this.quality = quality;
        this.sampleRate = sampleRate;
        this.channels = channels;
        return true;
    }

    public Encoder getEncoder() {
        return encoder;
    }

    public boolean processData(byte[] data, int offset, int len) {
        throw new UnsupportedOperationException("No Speex engine in this build (mode " + mode + ", quality " + quality
                + ", " + sampleRate + " Hz, " + channels + " ch)");
    }

    public int getProcessedData(byte[] data, int offset) {
        throw new UnsupportedOperationException("No Speex engine in this build");
    }

    /**
     * Encoder settings of the stand-in.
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
