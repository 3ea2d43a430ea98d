/*
 * Contract for writers that put one record's media into a file, plus factories picking the
 * implementation. Callers create a writer, set its final path, init it, write audio and video
 * tasks and then close it. The multi-session methods throw unless a writer overrides them.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.webm.WebmFileWriter;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.utils.RelativeTimestamp;
import com.norvanix.sdk.setting.Settings;

/**
 * Writes muxed streams to a record file
 */

public interface IFileOutputWriter {

    /**
     * Examples: a path ending in .ts or .mp4 gives JavaFileOutputWriter, the only choice that
     * receives tsShifter; .webm with opus, vorbis or no audio and the WebM setting enabled gives
     * WebmFileWriter; .webm with any other audio codec, or any other extension, gives
     * FileFFOutputWriter. Codec names are compared ignoring case.
     */
    static IFileOutputWriter createWriter(String filePath, AudioCodec audioCodec, VideoConfig videoConfig, FileRecordConfig fileRecordConfig, RelativeTimestamp tsShifter) {
        if (filePath.endsWith(".mp4") || filePath.endsWith(".ts")) {
            return new JavaFileOutputWriter(filePath, audioCodec, videoConfig, fileRecordConfig, tsShifter);
        } else if (Settings.WEBM_JAVA_WRITER_ENABLE.getValue() && filePath.endsWith(".webm") &&
                (audioCodec == null || audioCodec.getName().equalsIgnoreCase("vorbis") || audioCodec.getName().equalsIgnoreCase("opus"))) {
            return new WebmFileWriter(filePath, audioCodec, videoConfig, fileRecordConfig);
        } else {
            return new FileFFOutputWriter(filePath, audioCodec, videoConfig, fileRecordConfig);
        }
    }

    static IFileOutputWriter createMultipleWriter(String fileName, FileRecordConfig fileRecordConfig) {
        return new JavaMultipleFileOutputWriter(fileName, fileRecordConfig);
    }

    FileRecordConfig getFileRecordConfig();

    /**
     * Will set and update name of file
     */
    void updateFilePath(String filePath);

    void init(boolean playerOnlyAudio) throws FFInitException;

    void writeAudio(AudioWriterTask writerTask) throws WriteException;

    void writeVideo(VideoWriterTask writerTask) throws WriteException;

    /**
     * Multi-session operations; these defaults throw RuntimeException, so writers that do not
     * override them reject such calls.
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
