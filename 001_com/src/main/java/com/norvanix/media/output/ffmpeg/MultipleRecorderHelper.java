/*
 * Holds per-stream state for the multiple recorder: an optional audio buffer, the time of the
 * first keyframe (-1 until one is seen), and the stream's video and audio codecs.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.setting.Settings;

/**
 * Multiple recorder settings for specified stream
 */
public class MultipleRecorderHelper {

    private FileRecordAudioBuffer buffer;
    private long keyFrameSyncTime = -1;
    private Codec videoCodec;
    private Codec audioCodec;

    public MultipleRecorderHelper() {
        // A buffer exists only when RECORD_AUDIO_BUFFER_MAX_SIZE is at least 1. With 0 or a
        // negative value, getBuffer returns null and audio is written directly.
        int maxSize = Settings.RECORD_AUDIO_BUFFER_MAX_SIZE.getValue();
        if (maxSize >= 1) {
            buffer = new FileRecordAudioBuffer(maxSize);
        }
    }

    public FileRecordAudioBuffer getBuffer() {
        return buffer;
    }

    public long getKeyFrameSyncTime() {
        return keyFrameSyncTime;
    }

    public void setKeyFrameSyncTime(long keyFrameSyncTime) {
        this.keyFrameSyncTime = keyFrameSyncTime;
    }

    public void setAudioVideoCodecs(Codec videoCodec, Codec audioCodec) {
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
    }

    public Codec getVideoCodec() {
        return videoCodec;
    }

    public Codec getAudioCodec() {
        return audioCodec;
    }
}
