/*
 * A mixer audio frame holding float samples and a timestamp that serves as its sync time. It is
 * built either from a packet, whose bytes are converted to floats and whose silent flag is copied,
 * or directly from given samples.
 */
package com.norvanix.media.mixer.streams;

import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.mixer.stream.MixFrame;

import java.util.Arrays;

public class AudioSample implements MixFrame<float[]> {
    public static final int FRAME_SIZE = 960;
    /**
     * Заполненный нулями буфер размера {@link #FRAME_SIZE}
     */
    private static final float[] SILENCE = new float[FRAME_SIZE];

    public long timestamp = -1;
    public float[] samples;
    public String streamName;
    public String label;
    public boolean silent;

    public AudioSample(AudioPacket packet) {
        this.timestamp = packet.timestamp;
        this.samples = NumberUtils.byteToFloat(packet.data);
        this.streamName = packet.streamName;
        this.label = packet.label;
        this.silent = packet.silent;
    }

    public AudioSample(long timestamp, float[] samples, String streamName, String label) {
        this.timestamp = timestamp;
        this.samples = samples;
        this.streamName = streamName;
        this.label = label;
    }

    @Override
    public float[] getData() {
        return samples;
    }

    @Override
    public long getSyncTime() {
        return timestamp;
    }

    @Override
    public void setSyncTime(long time) {
        timestamp = time;
    }

    @Override
    public String getStreamId() {
        return streamName;
    }

    @Override
    public String getTag() {
        return label;
    }

    /**
     * A zero scale on a 960-sample buffer swaps in the shared zero array instead of writing; any
     * other length is zero-filled in place. Nonzero scales multiply each sample in place, e.g. 0.5
     * turns 0.8 into 0.4.
     */
    public void scale(float scale) {
        if (scale == 0) {
            if (samples.length == SILENCE.length) {
                samples = SILENCE;
            } else {
                Arrays.fill(samples, 0);
            }
        } else {
            for (int j = 0; j < samples.length; j++) {
                samples[j] *= scale;
            }
        }
    }
}
