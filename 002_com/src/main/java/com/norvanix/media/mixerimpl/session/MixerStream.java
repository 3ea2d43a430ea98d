/*
 * Per-stream entry point that routes incoming video frames and raw audio bytes into sinks created
 * on first use, all under one lock shared with those sinks. Each write reports its sync time to a
 * BufferController, whose state the sync methods read and change under the same lock. While
 * paused, video is not queued and a NullVideoStream placeholder stands in for the real video sink.
 * After close, every write returns at once.
 */
package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixerStream  {

    private static final Logger log = LoggerFactory.getLogger(MixerStream.class);

    public static final int DEFAULT_DELAY = 100;

    private final long streamId;
    private final MixerClock clock;
    private final String name;
    private final String roomId;
    /**
     * Passed to every sink created here, so writes, close and the sinks all use one monitor.
     */
    private final Object lock = new Object();
    private volatile MixerInputStream<ByteAudioFrame, AudioFrame> audioSink;
    private volatile MixerInputStream<VideoFrame, VideoFrame> videoSink;
    /**
     * Placeholder video sink, used while paused or when the stream has audio but no video.
     */
    private NullVideoStream pendingSink;
    private boolean open = true;
    private final BufferController syncer;
    private final boolean videoEnabled;
    private final boolean audioEnabled;

    private volatile boolean paused = false;

    private volatile int delay = DEFAULT_DELAY;

    private String sourceName;

    private final MixerConfig config;

    public MixerStream(MixerClock clock, long streamId, String name, String roomId, boolean videoEnabled, boolean audioEnabled, MixerConfig config) {
        this.clock = clock;
        this.streamId = streamId;
        this.name = name;
        this.roomId = roomId;
        this.syncer = new BufferController(this, clock, config);
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        this.config = config;
    }

    /**
     * While paused the frame is dropped and a placeholder is created only once. Otherwise the
     * first frame creates the VideoStream, and every frame's sync time goes to the
     * BufferController.
     */
    public void writeVideo(YUVFrame frame, String sourceName) {
        synchronized (lock) {
            if (!open) {
                return;
            }
            this.sourceName = sourceName;
            if (paused) {
                if (pendingSink == null) {
                    pendingSink = new NullVideoStream(clock, streamId, name, this, lock, sourceName, roomId, config);
                }
                return;
            } else {
                if (videoSink == null) {
                    videoSink = new VideoStream(clock, streamId, name, this, lock, config);
                }
                videoSink.add(new VideoFrame(frame, sourceName, roomId));

                syncer.onAudioFrame(frame.getSyncTime());
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void writeAudio(byte[] value, long syncTime, String sourceName) {
        synchronized (lock) {
            if (!open)
                return;
            this.sourceName = sourceName;
            // With no active video sink, and audio disabled or the stream paused, a placeholder
            // video sink is created. A non-null pendingSink makes isVideoActive true, so this runs
            // at most once.
            if (!isVideoActive() && isAudioReady()) {
                pendingSink = new NullVideoStream(clock, streamId, name, this, lock, sourceName, roomId, config);
            }
            if (audioSink == null) {
                // Sized from the first chunk only. With integer steps, 3840 bytes and 2 output
                // channels give 3840*1000/2/20 = 96000, then /2 = 48000, which is passed as the
                // duration.
                int duration = (value.length * 1000 / 2 / 20) / config.getAudioMixerOutputChannels();
                audioSink = new AudioStream(clock, streamId, duration, config.getAudioMixerOutputSampleRate(), name, this, lock, config);
            }
            ByteAudioFrame audioFrame = new ByteAudioFrame(syncTime, value, sourceName, roomId);
            audioFrame.setGain(delay);
            audioSink.add(audioFrame);

            syncer.onVideoFrame(syncTime);
        }
    }

    private boolean isAudioReady() {
        return !audioEnabled || paused;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Counts as done when no audio sink exists; otherwise the sink's isReady decides.
     */
    protected boolean isAudioDone() {
        if (!hasAudioSink())
            return true;
        return audioSink.isReady();
    }

    public boolean hasAudioSink() {
        synchronized (lock) {
            return audioSink != null;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Only the first call closes the sinks, and open=false makes later writes return early.
     */
    public void close() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            open = false;
            if (audioSink != null) {
                audioSink.close();
            }
            if (videoSink != null) {
                videoSink.close();
            }
            if (pendingSink != null) {
                pendingSink.close();
            }
        }
    }

    public boolean isVideoActive() {
        synchronized (lock) {
            return (videoSink != null && !paused) || pendingSink != null;
        }
    }

    public MixerInputStream<VideoFrame, VideoFrame> getVideoSink() {
        // Read without the lock. Returns the real sink when it exists and the stream is not
        // paused; otherwise returns the placeholder, which may be null.
        return videoSink != null && !paused ? videoSink : pendingSink;
    }

    public String getName() {
        return name;
    }

    public String getSourceName() {
        return sourceName;
    }

    public MixerInputStream<ByteAudioFrame, AudioFrame> getAudioSink() {
        return audioSink;
    }

    public boolean hasNoVideo() {
        synchronized (lock) {
            return videoSink == null;
        }
    }

    protected void startSync() {
        synchronized (lock) {
            syncer.resetToBuffering();
        }
    }

    protected void stopSync() {
        synchronized (lock) {
            syncer.restartIfStale();
        }
    }

    protected void setSync(StreamState state) {
        synchronized (lock) {
            syncer.setState(state);
        }
    }

    public int getDelay() {
        return delay;
    }

    public StreamState getSync() {
        synchronized (lock) {
            return syncer.getState();
        }
    }
}
