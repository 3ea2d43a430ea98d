package com.norvanix.media.mixer.streams;

import com.norvanix.media.mixer.stream.MixFrame;

/**
 * Raw 16-bit PCM audio of one mixer input, as it arrives, with the volume level set for the input.
 */
public class AudioPacket implements MixFrame<byte[]> {
    /**
     * The sync time. add() rewrites it onto the stream's timeline before conversion.
     */
    public long timestamp;
    public byte[] data;
    public String streamName;
    public String label;
    public boolean silent;
    /**
     * Volume in percent, {@link MixerInput#MAX_AUDIO_LEVEL} keeps the audio as it is
     */
    public int audioLevel = MixerInput.MAX_AUDIO_LEVEL;

    public AudioPacket(long timestamp, byte[] data, String streamName, String label) {
        this.timestamp = timestamp;
        this.data = data;
        this.streamName = streamName;
        this.label = label;
    }

    /**
     * Any level other than MAX_AUDIO_LEVEL scales the samples when AudioStream converts the
     * packet. The factor is audioLevel / MAX_AUDIO_LEVEL.
     */
    public void setAudioLevel(int audioLevel) {
        this.audioLevel = audioLevel;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setSyncTime(long syncTime) {
        this.timestamp = syncTime;
    }

    @Override
    public long getSyncTime() {
        return timestamp;
    }

    @Override
    public String getStreamId() {
        return streamName;
    }

    @Override
    public String getTag() {
        return label;
    }
}
