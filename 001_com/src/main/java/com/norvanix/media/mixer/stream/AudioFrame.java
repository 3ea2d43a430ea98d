/*
 * Audio chunk carrying a sync time, raw bytes and a source stream id as public mutable fields;
 * AudioStream replaces data with resampled bytes, and BaseStream rewrites syncTime.
 */
package com.norvanix.media.mixer.stream;

public class AudioFrame implements MixFrame<byte[]> {
    public long syncTime = -1;
    public byte[] data;
    public String streamId;

    public AudioFrame(long syncTime, byte[] data, String streamId) {
        this.syncTime = syncTime;
        this.data = data;
        this.streamId = streamId;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    @Override
    public long getSyncTime() {
        return syncTime;
    }

    @Override
    public String getStreamId() {
        return streamId;
    }
}
