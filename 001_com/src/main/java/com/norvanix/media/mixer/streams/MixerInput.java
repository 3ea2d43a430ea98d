/*
 * Collects one participant's audio and video for the mixer, creating the audio, video and
 * empty-frame streams on first need and wrapping each arrival as a packet or chunk for them. After
 * each accepted frame, it informs its BufferController, whose state the streams consult when
 * polled and which they notify when they run dry. One lock object, shared with every stream it
 * creates, guards creation, adding, closing and state changes.
 */
package com.norvanix.media.mixer.streams;

import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.media.mixer.MixerClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixerInput {

    private static final Logger logger = LoggerFactory.getLogger(MixerInput.class);

    public static final int MAX_AUDIO_LEVEL = 100;

    /**
     * Синхронизация по локальному времени
     */
    private final long offset;
    protected final MixerClock clock;
    /**
     * Имя потока
     */
    protected final String id;
    /**
     * Метка потока, передается в аудио- и видеочанки
     */
    protected final String label;
    /**
     * Handed to every stream created here, so stream buffers and buffering state change under one
     * monitor.
     */
    protected final Object lock = new Object();
    protected volatile AbstractMixStream<AudioPacket, AudioSample> audioStream;
    protected volatile AbstractMixStream<VideoChunk, VideoChunk> videoStream;
    /**
     * Поток пустых видеокадров, создается при отключенном или отсутствующем видео
     */
    protected NullVideoStream nullVideoStream;
    protected boolean running = true;
    private final BufferController state;
    /**
     * Содержит ли входящий поток звук
     */
    private final boolean hasAudio;
    /**
     * Содержит ли входящий поток видео
     */
    protected final boolean feedingSessionHasVideo;
    /**
     * Видео отключено, вместо кадров передаются пустые
     */
    protected volatile boolean feedingSessionVideoMuted = false;
    /**
     * Уровень громкости, применяется к каждому новому аудиопакету
     */
    protected volatile int audioLevel = MAX_AUDIO_LEVEL;
    protected String lastName;

    protected final MixerConfig config;

    public MixerInput(MixerClock clock, long offset, String id, String label, boolean hasAudio, boolean feedingSessionHasVideo, MixerConfig config) {
        this.clock = clock;
        this.offset = offset;
        this.id = id;
        this.label = label;
        this.state = new BufferController(this, clock, config);
        this.hasAudio = hasAudio;
        this.feedingSessionHasVideo = feedingSessionHasVideo;
        this.config = config;
    }

    public void addVideo(YUVFrame frame, String lastName) {
        synchronized (lock) {
            if (!running) return;

            this.lastName = lastName;
            // While video is muted, incoming frames are discarded and only the empty-frame stream
            // is created; the controller is not told of them.
            if (feedingSessionVideoMuted) {
                if (nullVideoStream == null) {
                    nullVideoStream = new NullVideoStream(clock, offset, id, this, lock, lastName, label, config);
                }
                return;
            }

            if (videoStream == null) {
                videoStream = new VideoStream(clock, offset, id, this, lock, config);
            }
            // The chunk is added before the controller runs, so the buffering check already sees
            // this frame.
            videoStream.add(new VideoChunk(frame, lastName, label));

            state.onVideoReceived(frame.getSyncTime());
        }
    }

    public void setVideoMuted(boolean feedingSessionVideoMuted) {
        this.feedingSessionVideoMuted = feedingSessionVideoMuted;
    }

    public void addAudio(byte[] data, long time, String lastName) {
        synchronized (lock) {
            if (!running) return;

            this.lastName = lastName;
            // видео ожидается, но кадров еще нет: подставляем пустой видеопоток
            if (!hasVideoStream() && feedingSessionHasVideo) {
                nullVideoStream = new NullVideoStream(clock, offset, id, this, lock, lastName, label, config);
            }
            if (audioStream == null) {
                // Computed once from the first packet's length and the channel count, with integer
                // division; e.g. a 1920-byte packet with two channels gives 1920*1000/2/20/2 =
                // 24000. Later packets of other sizes do not change it.
                int chunkDuration = data.length * 1000 / 2 / 20 / config.getAudioMixerOutputChannels();
                audioStream = new AudioStream(clock, offset, chunkDuration, config.getAudioMixerOutputSampleRate(), id, this, lock, config);
            }
            AudioPacket audioPacket = new AudioPacket(time, data, lastName, label);
            // The current level is stamped on each packet, so setAudioLevel affects only packets
            // added after it.
            audioPacket.setAudioLevel(audioLevel);
            audioStream.add(audioPacket);
            state.onAudioReceived(time);
        }
    }

    public void setAudioLevel(int audioLevel) {
        this.audioLevel = audioLevel;
    }

    public boolean isSilent() {
        if (!hasAudioStream()) return true;
        return audioStream.isNextFrameSilent();
    }

    public boolean hasAudioStream() {
        synchronized (lock) {
            return audioStream != null;
        }
    }

    public boolean hasVideoStream() {
        synchronized (lock) {
            // The empty-frame stream counts as video, so an input whose video is muted or has not
            // yet arrived still reports one once that stream exists.
            return (videoStream != null && !feedingSessionVideoMuted) || nullVideoStream != null;
        }
    }

    public void close() {
        synchronized (lock) {
            // Later calls return at once, and adds after close are ignored through the same flag.
            if (!running) return;

            this.running = false;
            if (audioStream != null) {
                audioStream.close();
            }
            if (videoStream != null) {
                videoStream.close();
            }
            if (nullVideoStream != null) {
                nullVideoStream.close();
            }
        }
    }

    public AbstractMixStream<AudioPacket, AudioSample> getAudioStream() {
        return audioStream;
    }

    /**
     * Создает поток пустых видеокадров при первом обращении
     */
    public AbstractMixStream<VideoChunk, VideoChunk> getNullVideoStream() {
        // Not synchronized itself; it is reached from VideoStream.poll while the shared lock is
        // held.
        if (nullVideoStream == null) {
            nullVideoStream = new NullVideoStream(clock, offset, id, this, lock, lastName, label, config);
        }
        return nullVideoStream;
    }

    /**
     * @return видеопоток или поток пустых кадров, если видео нет или оно отключено
     */
    public AbstractMixStream<VideoChunk, VideoChunk> getVideoStream() {
        // Returns the empty-frame stream, which may still be null, when no real video exists or
        // video is muted.
        return (videoStream != null && !feedingSessionVideoMuted) ? videoStream : nullVideoStream;
    }

    public String getId() {
        return id;
    }

    public StreamBufferState getState() {
        synchronized (lock) {
            return state.getState();
        }
    }

    public boolean isAudioOnly() {
        synchronized (lock) {
            // True only until the first real video frame creates a video stream; muting does not
            // change it.
            return videoStream == null;
        }
    }

    protected void audioBufferExhausted() {
        synchronized (lock) {
            state.onAudioBufferExhausted();
        }
    }

    protected void videoBufferExhausted() {
        synchronized (lock) {
            state.onVideoBufferExhausted();
        }
    }

    protected void setState(StreamBufferState state) {
        synchronized (lock) {
            this.state.setState(state);
        }
    }

    public boolean isFeedingSessionVideoMuted() {
        return feedingSessionVideoMuted;
    }

    public int getAudioLevel() {
        return audioLevel;
    }

    public String getLastName() {
        return lastName;
    }
}
