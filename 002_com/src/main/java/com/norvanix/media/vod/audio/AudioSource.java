/*
 * Declares a readable PCM source; VodAudioStreamer polls hasMore, pulls time-sized chunks with
 * readMillis, calls rewind to loop and calls close when done.
 */
package com.norvanix.media.vod.audio;

import java.io.IOException;

/**
 * Reads PCM data from audio source
 */
public interface AudioSource {
    String getName();
    boolean hasMore() throws IOException;
    byte[] readSample() throws IOException;
    void readInto(byte[] samples) throws IOException;
    byte[] readMillis(long millis) throws IOException;
    int getSampleRate();
    void close() throws IOException;
    void rewind() throws IOException;
}
