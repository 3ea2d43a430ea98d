/*
 * Every method except getDuration and close has a default that throws a RuntimeException naming
 * the method, so calling a form the writer does not implement fails at once instead of dropping
 * media.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;

import java.io.IOException;

/**
 * Container writer that takes already-encoded audio chunks and H.264 access units.
 * Writers of several sessions take the media per session id instead; each writer implements the
 * forms it serves, the others throw.
 */
public interface IJavaWriter {

    /**
     * The span of media written so far; TsWriter reports the gap between the smallest and largest
     * source timestamps it has seen.
     */
    long getDuration();

    default void writeAudio(AudioDataChunk chunk) throws IOException {
        throw new RuntimeException("writeAudio not supported");
    }

    default void writeVideo(H264AccessUnit accessUnit) throws IOException {
        throw new RuntimeException("writeVideo not supported");
    }

    void close() throws IOException;

    /**
     * Takes an offset and a start time for a session id. The session forms below use that id to
     * say which stream their media belongs to.
     */
    default void addStream(long offset, long startTime, String mediaSessionId) {
        throw new RuntimeException("addStream not supported");
    }

    default void removeStream(String mediaSessionId) {
        throw new RuntimeException("removeStream not supported");
    }

    default void writeAudio(AudioDataChunk audioDataChunk, String mediaSessionId) throws IOException {
        throw new RuntimeException("writeAudio not supported");
    }

    default void writeVideo(RtpVideoFrame rtpVideoFrame, String mediaSessionId) throws IOException {
        throw new RuntimeException("writeVideo not supported");
    }

    default void saveStartMediaTime(String mediaSessionId) {
        throw new RuntimeException("saveStartMediaTime not supported");
    }

    default void savePauseTimeInMS(long pauseTimeInMS, String mediaSessionId) {
        throw new RuntimeException("savePauseTimeInMS not supported");
    }
}
