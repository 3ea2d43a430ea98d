/*
 * Buffers decoded video chunks for the mixer and manages their reference counts: each chunk gains
 * a reference when added, and the buffer, the caller of poll and the remembered last frame each
 * hold their own. Polling hands out due frames and remembers the newest one, repeating it whenever
 * nothing new is due or the input is buffering. When it has nothing at all, it falls back to the
 * input's empty-frame stream. Returned chunks are then marked for voice activity from the input's
 * audio and, in debug display mode, stamped with the buffered span.
 */
package com.norvanix.media.mixer.streams;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoStream extends AbstractMixStream<VideoChunk, VideoChunk> {

    private static final Logger logger = LoggerFactory.getLogger(VideoStream.class);

    /**
     * Caps the buffer by frame count rather than by time.
     */
    private final int BUFFER_LENGTH;
    /**
     * @see MixerConfig#isMixerDisplayStreamName()
     */
    private final boolean displayStreamName;
    /**
     * @see MixerConfig#isMixerDebugMode()
     */
    private final boolean debugMode;
    private final AudioLevelMarker levelMarker;
    /**
     * Последний выданный кадр, повторяется, когда новых кадров нет
     */
    protected VideoChunk lastReturnedChunk;
    private final MixerConfig config;

    public VideoStream(MixerClock clock, long offset, String id, MixerInput parent, Object lock, MixerConfig config) {
        super(clock, offset, id, parent, lock);

        this.levelMarker = new AudioLevelMarker(parent, config);
        this.config = config;
        this.BUFFER_LENGTH = config.getMixerVideoBufferLength();
        this.displayStreamName = config.isMixerDisplayStreamName();
        this.debugMode = config.isMixerDebugMode();
    }

    @Override
    public void add(VideoChunk frame) {
        synchronized (lock) {
            if (!running) return;
            // The reference taken here is owned by the buffer until the frame is polled, dropped,
            // evicted or the stream closes.
            frame.frame.incrementRef();
            super.add(frame);

            if (logger.isTraceEnabled()) {
                logger.trace("Add video frame " + frame.getSyncTime() + " stream " + frame.streamName);
            }

            // Eviction removes the earliest key, which may be the frame just added if it is older
            // than all others.
            if (buffer.size() > BUFFER_LENGTH) {
                logger.warn("Drop video frame from mixer's buffer");
                buffer.pollFirstEntry().getValue().frame.decrementRef();
            }
        }
    }

    @Override
    public ArrayList<VideoChunk> poll(long time, long requestId) {
        return null;
    }

    @Override
    public ArrayList<VideoChunk> poll(long time) {
        synchronized (lock) {
            ArrayList<VideoChunk> imgs = new ArrayList<>();

            if (running) {
                if (parent.getState().equals(StreamBufferState.BUFFERED)) {
                    if (buffer.isEmpty()) {
                        // Exhaustion may send the input back to BUFFERING, but the last frame is
                        // still repeated this time.
                        bufferExhausted();
                        addLastReturnedChunk(imgs);
                    } else if (poll(imgs, time)) {
                        // запоминаем последний выданный кадр
                        if (lastReturnedChunk != null)
                            lastReturnedChunk.frame.decrementRef();
                        // The newest returned frame becomes lastReturnedChunk with an extra
                        // reference of its own, and the previous one's reference is released;
                        // frames taken from the buffer pass their add-time reference to the
                        // caller.
                        lastReturnedChunk = imgs.get(imgs.size() - 1);
                        lastReturnedChunk.frame.incrementRef();
                    } else {
                        addLastReturnedChunk(imgs);
                    }
                } else {
                    addLastReturnedChunk(imgs);
                }
            }

            if (imgs.isEmpty()) {
                // Reached when nothing could be returned: the stream is closed or has never handed
                // out a frame.
                imgs = parent.getNullVideoStream().poll(time);
            }

            markOutputWithAudioLevel(imgs);
            outputDebugInfo(imgs);
            return imgs;
        }
    }

    @Override
    protected void bufferExhausted() {
        parent.videoBufferExhausted();
    }

    protected void markOutputWithAudioLevel(ArrayList<VideoChunk> imgs) {
        levelMarker.markChunks(imgs);
    }

    protected void outputDebugInfo(ArrayList<VideoChunk> imgs) {
        if (displayStreamName && debugMode) {
            long buffered = buffered();
            for (VideoChunk img : imgs) {
                img.buffered = buffered;
            }
        }
    }

    /**
     * @param time until timecode
     */
    @Override
    public void drop(long time) {
        synchronized (lock) {
            while (!buffer.isEmpty() && time >= buffer.firstKey()) {
                // Unlike the base drop, each discarded frame releases the reference taken in add.
                buffer.pollFirstEntry().getValue().frame.decrementRef();
            }
        }
    }

    protected void addLastReturnedChunk(ArrayList<VideoChunk> imgs) {
        if (lastReturnedChunk != null) {
            // Each repeat adds a reference, so the caller owns one per chunk in the list, as with
            // freshly polled frames.
            lastReturnedChunk.frame.incrementRef();
            imgs.add(lastReturnedChunk);
        }
    }

    /**
     * БЕЗ заглушки {@link #lastReturnedChunk} при возврате пустого списка
     *
     * @return true если есть элементы для mixer
     */
    protected boolean poll(ArrayList<VideoChunk> imgs, long time) {
        while (!buffer.isEmpty()) {
            if (time < buffer.firstKey()) break;
            imgs.add(buffer.pollFirstEntry().getValue());
        }
        return !imgs.isEmpty();
    }

    /**
     * Nothing to do
     *
     * @param time
     */
    @Override
    public boolean isReady(long time) {
        return false;
    }

    @Override
    public synchronized void close() {
        synchronized (lock) {
            if (running) {
                // Releases the buffer's and lastReturnedChunk's references before the base close
                // clears the buffer; the running check keeps a second close from releasing them
                // again.
                for (VideoChunk it : buffer.values()) {
                    it.frame.decrementRef();
                }
                if (lastReturnedChunk != null) {
                    lastReturnedChunk.frame.decrementRef();
                }
                super.close();
            }
        }
    }

    @Override
    protected VideoChunk convertToOutput(VideoChunk inputFrame) {
        return inputFrame;
    }

    /**
     * @return время первого кадра в буфере, а при пустом буфере - время последнего выданного кадра
     */
    @Override
    public long nextDataTime() {
        synchronized (lock) {
            long nextDataTime = super.nextDataTime();
            // Falling back to the last handed-out frame gives BufferController a start time for a
            // drained video buffer.
            if (nextDataTime == -1 && lastReturnedChunk != null) {
                nextDataTime = lastReturnedChunk.frame.getSyncTime();
            }
            return nextDataTime;
        }
    }

    @Override
    public String toString() {
        return "VideoStream " + super.toString();
    }
}
