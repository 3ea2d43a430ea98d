/*
 * Float PCM audio frame with a timestamp, stream and room identifiers and a silence flag. It is
 * built from a ByteAudioFrame, whose bytes NumberUtils turns into floats, or from ready samples.
 * As a TimedData it exposes its samples, sync time, name and tag to the mixer.
 */
package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.mixer.stream.TimedData;

import java.util.Arrays;

public class AudioFrame implements TimedData<float[]> {

    public static final int FRAME_SIZE = 960;
    /**
     * Shared all-zero buffer that scale assigns, instead of zeroing, when the frame has exactly
     * FRAME_SIZE samples.
     */
    private static final float [] SILENCE = new float[FRAME_SIZE];

    public long timestamp = -1L;
    public float[] samples;
    public String streamId;
    public String roomId;
    public boolean silent;

    public AudioFrame(ByteAudioFrame audioFrame) {
        this.timestamp = audioFrame.timestamp;
        this.samples = NumberUtils.byteToFloat(audioFrame.data);
        this.streamId = audioFrame.id;
        this.roomId = audioFrame.name;
        this.silent = audioFrame.silent;
    }

    public AudioFrame(long timestamp, float[] samples, String streamId, String roomId) {
        this.timestamp = timestamp;
        this.samples = samples;
        this.streamId = streamId;
        this.roomId = roomId;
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
    public String getName() {
        return streamId;
    }

    @Override
    public String getTag() {
        return roomId;
    }

    /**
     * Gain 0 silences the frame: a 960-sample frame is pointed at SILENCE and any other length is
     * zeroed in place. Other gains multiply each sample in place, e.g. 0.5 turns 0.8 into 0.4.
     */
    public void scale(float gain) {
        if (gain == 0) {
            if (samples.length == SILENCE.length) {
                samples = SILENCE;
            } else {
                Arrays.fill(samples, 0);
            }
            return;
        }
        for (int i = 0; i < samples.length; i++) {
            samples[i] = samples[i] * gain;
        }
    }

}
