/*
 * Per-source holder that lazily creates one audio and one video stream on the first push of each
 * kind and forwards later pushes into them. Readiness checks look at both streams under one lock,
 * treating a missing stream as ready in the combined check but as not ready in the single-media
 * checks. stop closes both streams and turns later pushes into no-ops. The stream getters read
 * volatile fields without the lock, so they return null before the first push of that kind.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * Controls streams for different types of media
 */
public class StreamHolder {

    private final MixerClock clock;
    private final long streamId;
    private final String name;
    /**
     * Name passed with the latest push of either kind; it can differ from the holder's own name,
     * which is the one the streams are created with.
     */
    private String lastName;

    private final MixerConfig config;

    public StreamHolder(MixerClock clock, long streamId, String name, MixerConfig config) {
        this.clock = clock;
        this.streamId = streamId;
        this.name = name;
        this.config = config;
    }

    private volatile BaseStream<AudioPacket, AudioPacket> audioStream;
    private volatile BaseStream<VideoFrame, VideoFrame> videoStream;

    private boolean running = true;
    private final Object lock = new Object();

    public void pushVideo(YUVFrame frame, String name) {
        synchronized (lock) {
            if (running) {
                lastName = name;
                if (videoStream == null) {
                    videoStream = new VideoStream(clock, streamId, this.name, config);
                }
                videoStream.add(new VideoFrame(frame, name));
            }
        }
    }

    public void pushAudio(byte[] data, long timestamp, String name) {
        synchronized (lock) {
            if (running) {
                lastName = name;
                if (audioStream == null) {
                    // 16 bit samples in a 20 ms packet
                    int channel = data.length * 1000 / (Short.SIZE / Byte.SIZE) / 20;
                    audioStream = new AudioStream(clock, streamId, channel, config.getAudioMixerOutputSampleRate(), this.name);
                }
                audioStream.add(new AudioPacket(timestamp, data, name));
            }
        }
    }

    public boolean hasAudio() {
        synchronized (lock) {
            return audioStream != null;
        }
    }

    public boolean hasVideo() {
        synchronized (lock) {
            return videoStream != null;
        }
    }

    public boolean isReady(long audioTime, long videoTime) {
        synchronized (lock) {
            if (!running) {
                return false;
            }

            // A missing stream does not block, so an audio-only holder is ready when its audio is;
            // video is only checked once audio is ready.
            boolean a = true;
            boolean v = true;

            if (audioStream != null) {
                a = audioStream.isReady(audioTime);
            }
            if (a && videoStream != null) {
                v = videoStream.isReady(videoTime);
            }
            return a && v;
        }
    }

    public boolean isAudioReady(long audioTime) {
        synchronized (lock) {
            if (!running) {
                return false;
            }
            if (audioStream != null) {
                return audioStream.isReady(audioTime);
            }
            // Unlike isReady, a holder with no audio stream yet reports not ready here.
            return false;
        }
    }

    public boolean isVideoReady(long videoTime) {
        synchronized (lock) {
            if (!running) {
                return false;
            }
            if (videoStream != null) {
                return videoStream.isReady(videoTime);
            }
            return false;
        }
    }

    public void stop() {
        synchronized (lock) {
            // Streams are closed only once; a second stop does nothing.
            if (running) {
                running = false;
                if (audioStream != null) {
                    audioStream.close();
                }
                if (videoStream != null) {
                    videoStream.close();
                }
            }
        }
    }

    public BaseStream<AudioPacket, AudioPacket> getAudioStream() {
        return audioStream;
    }

    public BaseStream<VideoFrame, VideoFrame> getVideoStream() {
        return videoStream;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return lastName;
    }

}
