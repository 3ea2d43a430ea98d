/*
 * Low-level container writer fed with audio chunks and RTP video frames, each tagged with a media
 * session id. Session management methods default to throwing RuntimeException;
 * JavaFileOutputWriter calls the write methods with a null session id.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.frame.video.rtp.RtpVideoFrame;

import java.io.IOException;

public interface IJavaWriter {

    long getDuration();

    default void addStream(long offset, long startTime, String mediaSessionId) {
        throw new RuntimeException("addStream not supported");
    }

    default void removeStream(String mediaSessionId) {
        throw new RuntimeException("removeStream not supported");
    }

    /**
     * IOException is the only checked failure here; JavaFileOutputWriter wraps it in
     * WriteException.
     */
    void writeAudio(AudioDataChunk audioDataChunk, String mediaSessionId) throws IOException;

    void writeVideo(RtpVideoFrame rtpVideoFrame, String mediaSessionId) throws IOException;

    void close() throws IOException;

    default void saveStartMediaTime(String mediaSessionId) {
        throw new RuntimeException("saveStartMediaTime not supported");
    }

    default void savePauseTimeInMS(long pauseTimeInMS, String mediaSessionId) {
        throw new RuntimeException("savePauseTimeInMS not supported");
    }
}
