/*
 * Reorders two timestamped streams, audio and video, so that the two sinks receive frames
 * interleaved by time. Each put stores the frame in a per-kind TreeMap keyed by timestamp, checks
 * that queue against the size limit, and then drains what can be emitted, all under one lock.
 * Until both kinds have arrived, frames pass straight through. After that, audioTimestamp and
 * videoTimestamp track the last emitted time of each kind, and the lagging queue is drained until
 * it passes the other. close stops further input.
 */
package com.norvanix.media.utils.pacing;

import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 Buffers audio and video messages and outputs them in order of their timestamps.
 */
public class AvPacer<Audio, Video> {
    private static final String LOGGER_NAME = "AVPacer";
    private static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);
    private static final String AUDIO_KIND = "audio";
    private static final String VIDEO_KIND = "video";


    /**
     * Read once per instance from settings. A queue may hold exactly this many entries, and the
     * put that makes it one larger triggers a reset.
     */
    private final int maxBufferSize = Settings.AV_PACED_SENDER_MAX_BUFFER_SIZE.getValue().intValue();
    private FrameSink<Audio> audioSink;
    private FrameSink<Video> videoSink;
    /**
     * Keyed by timestamp, so frames leave in sorted order, and a second frame with the same
     * timestamp replaces the first one still queued.
     */
    private final TreeMap<Long, Audio> audioQueue;
    private final TreeMap<Long, Video> videoQueue;
    private boolean hasAudio = false;
    private boolean hasVideo = false;
    /**
     * Set to the first audio timestamp received, then advanced to each audio frame emitted once
     * pairing runs; -1 until audio arrives, and also moved by an overflow reset.
     */
    private long audioTimestamp = -1;
    private long videoTimestamp = -1;
    /**
     * Counts overflow resets and is reported as the third element of getQueueSizes.
     */
    private int overflowCount;
    private boolean active = true;
    private Logger logger;

    public AvPacer() {
        audioQueue = new TreeMap<>();
        videoQueue = new TreeMap<>();
        logger = LOG;
    }

    public AvPacer(MediaClient client) {
        this();
        // Replaces the default logger set by this(); overflow warnings still also go to the static
        // logger.
        logger = client.getWCSClient().getLogger(LOGGER_NAME);
    }

    public synchronized void setAudioSink(FrameSink<Audio> sink) {
        this.audioSink = sink;
    }

    public synchronized void setVideoSink(FrameSink<Video> sink) {
        this.videoSink = sink;
    }

    /** Same as {@link #setAudioSink(FrameSink)}. */
    public void register(FrameSink<Audio> sink) {
        setAudioSink(sink);
    }

    /** Same as {@link #setVideoSink(FrameSink)}. */
    public void addStreamer(FrameSink<Video> sink) {
        setVideoSink(sink);
    }

    /** Same as {@link #putAudio(long, Object)}. */
    public void schedule(long timestamp, Audio audio) {
        putAudio(timestamp, audio);
    }

    /** Same as {@link #putVideo(long, Object)}. */
    public void enqueue(long timestamp, Video video) {
        putVideo(timestamp, video);
    }

    public synchronized void putAudio(long timestamp, Audio audio) {
        if (logger.isDebugEnabled()) {
            logger.debug("Put audio " + timestamp);
        }
        // After close, frames are dropped without queuing, though the debug line above still logs
        // them.
        if (!active) return;
        if (!hasAudio) {
            hasAudio = true;
            // Seeds the audio clock with the first frame's time, so pairing has a starting point
            // once video also arrives.
            audioTimestamp = timestamp;
        }
        audioQueue.put(timestamp, audio);
        // The overflow check runs before draining, so a reset also discards the frame just added.
        checkBufferOverflow(audioQueue.size(), AUDIO_KIND);
        // Draining happens while this object's lock is held, so sink callbacks run under it as
        // well.
        drainQueues();
    }

    public synchronized void putVideo(long timestamp, Video video) {
        if (logger.isDebugEnabled()) {
            logger.debug("Put video " + timestamp);
        }
        if (!active) return;
        if (!hasVideo) {
            hasVideo = true;
            videoTimestamp = timestamp;
        }
        videoQueue.put(timestamp, video);
        checkBufferOverflow(videoQueue.size(), VIDEO_KIND);
        drainQueues();
    }

    /**
     * Get current audio and video queue sizes and overflow count
     * @return [audio queue size, video queue size, overflow count]
     */
    public synchronized int[] getQueueSizes() {
        return new int[]{
                audioQueue.size(),
                videoQueue.size(),
                overflowCount
        };
    }

    /** Same as {@link #getQueueSizes()}. */
    public int[] getBufferStats() {
        return getQueueSizes();
    }

    /**
     * Only the first call has an effect. Queued frames are discarded without delivery and every
     * later put returns early, while timestamps and sinks are kept.
     */
    public synchronized void close() {
        if (active) {
            active = false;
            audioQueue.clear();
            videoQueue.clear();
        }
    }

    private void drainQueues() {
        if (logger.isDebugEnabled()) {
            logger.debug("Tick, audio size " + audioQueue.size() + " video size " + videoQueue.size());
        }
        // Passthrough until both kinds have been seen: each queue empties in timestamp order,
        // audio before video, and the clocks are not advanced.
        if (!bothStarted()) {
            while (!audioQueue.isEmpty()) {
                outputAudio(audioQueue.pollFirstEntry().getValue());
            }
            while (!videoQueue.isEmpty()) {
                outputVideo(videoQueue.pollFirstEntry().getValue());
            }
        } else {
            // Each emitPaired pass drains one side, and canEmit re-checks which side lags, so the
            // loop alternates until the lagging side has nothing queued.
            while (canEmit()) {
                emitPaired();
            }
        }
    }

    /**
     * Example with audio clock 100, video clock 120, audio queue {110, 130, 150} and video queue
     * {140}. Audio lags, so 110 and 130 go out, stopping after 130 passes 120. Video 140 then goes
     * out and stops, since 140 >= 130. Audio 150 follows, both queues are empty and the drain
     * ends.
     */
    private void emitPaired() {
        if (logger.isDebugEnabled()) {
            logger.debug("Audio ts " + audioTimestamp + " video ts " + videoTimestamp);
        }
        if (isAudioBehind()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audio behind, audio size " + audioQueue.size());
            }
            while (!audioQueue.isEmpty()) {
                Map.Entry<Long, Audio> entry = audioQueue.pollFirstEntry();
                audioTimestamp = entry.getKey();
                outputAudio(entry.getValue());
                // The comparison is strict: audio equal to the video clock keeps flowing, and the
                // first audio beyond it is still emitted before the run stops.
                if (entry.getKey() > videoTimestamp) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Reached video, break. " + audioTimestamp + " > " + videoTimestamp);
                    }
                    break;
                }
            }

        } else {
            while (!videoQueue.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Video behind, video size " + videoQueue.size());
                }
                Map.Entry<Long, Video> entry = videoQueue.pollFirstEntry();
                videoTimestamp = entry.getKey();
                outputVideo(entry.getValue());
                // The comparison is not strict: a video frame at the audio clock's time ends the
                // run, so audio goes first on ties.
                if (entry.getKey() >= audioTimestamp) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Reached audio, break. " + videoTimestamp + " >= " + audioTimestamp);
                    }
                    break;
                }
            }
        }
    }

    private boolean isAudioBehind() {
        // Ties count as audio being behind, which gives audio priority at equal timestamps.
        return audioTimestamp <= videoTimestamp;
    }

    /**
     * True only when the lagging side has something queued. If it is empty, frames of the other
     * kind wait until the lagging kind catches up.
     */
    private boolean canEmit() {
        // Non-empty audio and audio behind video
        return !audioQueue.isEmpty() && isAudioBehind()
                // Non-empty video, audio ahead of video (video behind audio)
                || !videoQueue.isEmpty() && audioTimestamp > videoTimestamp;
    }

    private void outputAudio(Audio audio) {
        if (logger.isDebugEnabled()) {
            logger.debug("output audio " + audioTimestamp);
        }
        // With no sink set, the frame has still been removed from its queue and is lost.
        if (audioSink != null) {
            audioSink.accept(audio);
        }
    }

    private void outputVideo(Video video) {
        if (logger.isDebugEnabled()) {
            logger.debug("Output video " + videoTimestamp);
        }
        if (videoSink != null) {
            videoSink.accept(video);
        }
    }


    private boolean bothStarted() {
        return hasAudio && hasVideo;
    }

    private void checkBufferOverflow(int bufferSize, String kind) {
        if (bufferSize > maxBufferSize) {
            String message = kind + " buffer overflow, size " + bufferSize;
            logger.warn(message);
            LOG.warn(message);
            resetAfterOverflow();
        }
    }

    /**
     * Moves each clock to the newest timestamp buffered in that queue, then empties both queues
     * even if only one overflowed, so pairing resumes from the latest known times.
     */
    private void resetAfterOverflow() {
        if (!audioQueue.isEmpty()) {
            audioTimestamp = audioQueue.lastKey();
        }
        if (!videoQueue.isEmpty()) {
            videoTimestamp = videoQueue.lastKey();
        }
        audioQueue.clear();
        videoQueue.clear();
        overflowCount++;
    }
}
