/*
 * Declares the target that VodAudioStreamer writes PCM chunks into, between its start and stop
 * calls.
 */
package com.norvanix.media.vod.audio;

/**
 * Receives audio samples
 */
public interface AudioSink {
    void start();
    void stop();
    void write(final byte[] samples, final int rate);
    void close();
    boolean isSynced();
}
