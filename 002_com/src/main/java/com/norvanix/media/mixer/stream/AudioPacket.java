/*
 * Holds one audio payload with its sync timestamp and source name; the stream buffer overwrites
 * the timestamp through setSyncTime when it shifts or de-duplicates keys on add.
 */
package com.norvanix.media.mixer.stream;

public class AudioPacket implements TimedData<byte[]> {

    public long timestamp = -1;
    public byte[] data;
    public String name;

    public AudioPacket(long timestamp, byte[] data, String name) {
        this.timestamp = timestamp;
        this.data = data;
        this.name = name;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setSyncTime(long time) {
        this.timestamp = time;
    }

    @Override
    public long getSyncTime() {
        return timestamp;
    }

    @Override
    public String getName() {
        return name;
    }
}
