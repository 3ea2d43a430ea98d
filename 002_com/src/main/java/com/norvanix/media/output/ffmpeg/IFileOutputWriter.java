/*
 * A common contract for writers that put one recording into a file, plus static factories that
 * choose the implementation. Callers may set the final path with updateFilePath, then call init,
 * write audio and video tasks, and close. The getters report timing, size and path. The
 * per-session stream operations default to throwing, so only writers that handle several sessions
 * override them.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.webm.WebmFileWriter;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.utils.TimestampOffset;
import com.norvanix.sdk.setting.Settings;

public interface IFileOutputWriter {


    /**
     * Paths ending in .mp4 or .ts always get JavaFileOutputWriter. A .webm path goes to
     * WebmFileWriter only when the Java WebM setting is on and the audio is vorbis, opus or
     * absent. For example, a .webm path with AAC audio, or a path with any other extension, falls
     * through to FileFFOutputWriter.
     */
    static IFileOutputWriter createWriter(String filePath, Codec audioCodec,
                                                 VideoConfig videoConfig, FileRecordConfig fileRecordConfig, TimestampOffset tsShifter) {


        if (filePath.endsWith(".mp4") || filePath.endsWith(".ts")) {
            return new JavaFileOutputWriter(filePath, audioCodec, videoConfig, fileRecordConfig, tsShifter);
        }

        // no audio at all also qualifies for the Java WebM writer
        boolean needVorbisAudioFromAac = true;
        if (audioCodec != null) {
            needVorbisAudioFromAac = audioCodec.getName().equalsIgnoreCase("vorbis") ||
                    audioCodec.getName().equalsIgnoreCase("opus");
        }

        if (Settings.WEBM_JAVA_WRITER_ENABLE.getValue() && filePath.endsWith(".webm") && needVorbisAudioFromAac) {
            return new WebmFileWriter(filePath, audioCodec, videoConfig, fileRecordConfig);
        }
        return new FileFFOutputWriter(filePath, audioCodec, videoConfig, fileRecordConfig);
    }

    /**
     * Always builds a JavaMultipleFileOutputWriter for the given name and config.
     */
    static IFileOutputWriter createMultipleWriter(String fileName, FileRecordConfig fileRecordConfig) {
        return new JavaMultipleFileOutputWriter(fileName, fileRecordConfig);
    }


    FileRecordConfig getFileRecordConfig();

    void updateFilePath(String filePath);

    void init(boolean audioOnly) throws FFInitException;

    void writeAudio(AudioWriterTask task) throws WriteException;

    void writeVideo(VideoWriterTask task) throws WriteException;

    /**
     * Each session operation throws a RuntimeException naming itself, so calling one on a
     * single-file writer fails at once.
     */
    default void addStream(String mediaSessionId) {
        throw new RuntimeException("addStream not supported");
    }

    default void removeStream(String mediaSessionId) {
        throw new RuntimeException("removeStream not supported");
    }

    default void savePauseTimeInMS(long pauseTime, String mediaSessionId) {
        throw new RuntimeException("savePauseTimeInMS not supported");
    }

    default void saveStartMediaTime(String mediaSessionId) {
        throw new RuntimeException("saveStartMediaTime not supported");
    }

    void close();

    boolean isDestroyed();

    Long getDeltaTime();

    Long getRecordTimestamp();

    Long getDuration();

    Long getRecordSize();

    String getFilePath();

    Long getStartTimeMillis();
}
