package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.frame.video.nal.H264AccessUnit;

import java.io.IOException;

/**
 * Container writer that takes already-encoded audio chunks and H.264 access units.
 */
public interface IJavaWriter {

    long getDuration();

    void writeAudio(AudioDataChunk chunk) throws IOException;

    void writeVideo(H264AccessUnit accessUnit) throws IOException;

    void close() throws IOException;
}
