/*
 * Contract for an HLS writer that takes audio, video and listener config, queues writer tasks, and
 * returns raw segment bytes by chunk name.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.sdk.client.MediaClient;

public interface IFFHLSOutputWriter {

    void shutdown();

    boolean isStarted();

    boolean isNativeReady();

    VideoConfig getVideoConfig();

    void addWriterTask(WriterTask task);

    void start();

    void setConfig(AudioConfig a, VideoConfig b, FFOutputWriterListener l);

    void init();

    void setMediaClient(MediaClient client);

    byte[] getRawSegment(String chunkName);
}
