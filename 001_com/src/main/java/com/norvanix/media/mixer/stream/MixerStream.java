/*
 * Per-session holder that creates its audio and video buffers on first data and routes incoming
 * data, readiness checks and close to them. Both streams take the session's creation time as their
 * offset, so buffered sync times are relative to it. All mutation runs under one lock. Once close
 * clears active, further data is ignored and every readiness check reports false.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * Mixer input of one session, holding lazily created audio and video streams
 */
public class MixerStream {
    /**
     * volatile so that the unsynchronized getters see a stream once it has been created.
     */
    private volatile BaseStream<AudioPacket, AudioPacket> audioStream;
    private volatile BaseStream<VideoFrame, VideoFrame> videoStream;
    private final long createdAt;
    private final MixerClock owner;
    private final String id;
    /**
     * Tracker of the latest data of either kind.
     */
    private String lastStreamId;
    private boolean active = true;
    private final Object lock = new Object();

    private final MixerConfig config;

    public MixerStream(MixerClock owner, long createdAt, String id, MixerConfig config) {
        this.owner = owner;
        this.createdAt = createdAt;
        this.id = id;
        this.config = config;
    }

    public void addVideoFrame(YUVFrame frame, String streamId) {
        active(() -> {
            lastStreamId = streamId;
            //Lazy initialization
            if (videoStream == null) {
                // Created on the first frame and reused for all later ones.
                videoStream = new VideoStream(owner, createdAt, id, config);
            }
            videoStream.add(new VideoFrame(frame, streamId));
        });
    }

    public void addAudioData(byte[] audioData, long timestamp, String streamId) {
        active(() -> {
            lastStreamId = streamId;
            //Lazy initialization
            if (audioStream == null) {
                //Input sample rate estimated from the chunk length
                int sampleRate = audioData.length * 1000 / 2 / 20;
                // Example: a 640-byte first chunk gives 640 * 1000 / 2 / 20 = 16000, and only that
                // first chunk sets the rate.
                audioStream = new AudioStream(
                        owner,
                        createdAt,
                        sampleRate,
                        config.getAudioMixerOutputSampleRate(),
                        id);
            }
            audioStream.add(new AudioPacket(timestamp, audioData, streamId));
        });
    }

    public boolean hasAudioStream() {
        synchronized (lock) {
            return audioStream != null;
        }
    }

    public boolean hasVideoStream() {
        synchronized (lock) {
            return videoStream != null;
        }
    }

    /**
     * Checks whether this stream is ready
     *
     * @param audioSyncTime audio mixer time
     * @param videoSyncTime video mixer time
     * @return whether this stream is ready
     */
    public boolean isReady(long audioSyncTime, long videoSyncTime) {
        // With neither stream created, the session counts as ready; audio is checked first, and
        // video only if audio is ready.
        synchronized (lock) {
            if (!active) {
                return false;
            }
            boolean result = true;
            if (audioStream != null) {
                result = audioStream.isReady(audioSyncTime);
            }
            if (result) {
                if (videoStream != null) {
                    return videoStream.isReady(videoSyncTime);
                }
            }
            return result;
        }
    }

    public boolean isAudioReady(long syncTime) {
        synchronized (lock) {
            if (!active) {
                return false;
            }
            if (audioStream != null) {
                return audioStream.isReady(syncTime);
            }
            // Unlike isReady, a missing stream here means not ready.
            return false;
        }
    }

    public boolean isVideoReady(long syncTime) {
        synchronized (lock) {
            if (!active) {
                return false;
            }
            if (videoStream != null) {
                return videoStream.isReady(syncTime);
            }
            return false;
        }
    }

    /**
     * Runs the action under the lock only while the session is active, so data added after close
     * is dropped.
     */
    private void active(Runnable runnable) {
        synchronized (lock) {
            if (active) {
                runnable.run();
            }
        }
    }

    public void close() {
        synchronized (lock) {
            // The active flag makes close idempotent, so each stream is closed once.
            if (active) {
                active = false;
                if (audioStream != null) {
                    audioStream.close();
                }
                if (videoStream != null) {
                    videoStream.close();
                }
            }
        }
    }

    /**
     * Read without the lock, and null until the first audio data arrives.
     */
    public BaseStream<AudioPacket, AudioPacket> getAudioStream() {
        return audioStream;
    }

    public BaseStream<VideoFrame, VideoFrame> getVideoStream() {
        return videoStream;
    }

    public String getId() {
        return id;
    }

    public String getLastStreamId() {
        return lastStreamId;
    }
}
