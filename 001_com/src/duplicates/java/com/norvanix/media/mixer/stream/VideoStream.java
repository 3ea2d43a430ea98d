/*
 * Per-peer video buffer that adds reference counting and frame repetition to the base stream. Each
 * queued frame holds one reference, taken in add. That reference is released when the frame is
 * trimmed, dropped, discarded as late, or released at close, while frames handed out by poll carry
 * their reference to the caller. poll keeps at most one late frame and adds the frames due within
 * the next step. It remembers the newest frame as lastFrame so it can repeat it when nothing new
 * arrives.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-peer video stream
 */
public class VideoStream extends BaseStream<VideoFrame, VideoFrame> {
    private static final Logger log = LoggerFactory.getLogger(VideoStream.class);
    private final MixerConfig config;
    /**
     * Holds its own reference, separate from the ones handed to callers.
     */
    private VideoFrame lastFrame;
    private final int bufferLength;
    private final long frameIntervalMs;

    public VideoStream(MixerClock mixer, long offset, String id, MixerConfig config) {
        super(mixer, offset, id);
        this.config = config;
        this.bufferLength = config.getMixerVideoBufferLength();
        // Half a frame period, rounded: at 25 fps this is 1000 / 25 / 2 = 20.
        this.frameIntervalMs = Math.round(1000.0 / config.getMixerVideoFps() / 2);
    }

    @Override
    protected VideoFrame wrapFrame(VideoFrame frame) {
        return frame;
    }

    @Override
    public void add(VideoFrame frame) {
        synchronized (lock) {
            if (running) {
                frame.frame.incrementRef();
                super.add(frame);
                if (log.isTraceEnabled()) {
                    log.trace("Add video frame " + frame.getSyncTime() + " stream " + frame.streamId);
                }
                // Once the map exceeds bufferLength entries, the oldest frame is evicted and its
                // reference released.
                if (frames.size() > bufferLength) {
                    log.warn("Drop video frame from mixer's buffer");
                    frames.pollFirstEntry().getValue().frame.decrementRef();
                }
            }
        }
    }

    @Override
    public boolean isReady(long syncTime) {
        // Trims the single oldest frame when the buffer is nearly full and that frame is already
        // behind syncTime.
        if (frames.size() >= bufferLength-1 && frames.firstKey() < syncTime) {
            log.warn("Drop video frame from mixer's buffer on ready check");
            frames.pollFirstEntry().getValue().frame.decrementRef();
        }
        // Ready when some frame is no earlier than half a frame period before syncTime; for
        // example, syncTime 1000 at 25 fps needs a key of at least 980.
        return frames.ceilingKey(syncTime - frameIntervalMs) != null;
    }

    @Override
    public ArrayList<VideoFrame> poll(long syncTime, long step) {
        synchronized (lock) {
            // With syncTime 1000 and step 40, this drains the frames at or before 960, and only
            // the newest of them survives the loop below.
            ArrayList<VideoFrame> buff = super.poll(syncTime - step, 0);
            while (buff.size() > 1) {
                VideoFrame f = buff.remove(0);
                f.frame.decrementRef();
                if (log.isDebugEnabled()) {
                    log.debug("Drop late video frame " + f.getSyncTime() + " stream " + f.streamId);
                }
            }
            // In the same example, this then appends the frames keyed in (960, 1040].
            drainReady(buff, syncTime + step);
            if (running) {
                if (!buff.isEmpty()) {
                    if (lastFrame != null) {
                        lastFrame.frame.decrementRef();
                    }
                    lastFrame = buff.get(buff.size() - 1);
                    // The extra increment keeps lastFrame alive after the caller releases its
                    // copy.
                    lastFrame.frame.incrementRef();
                } else if (lastFrame != null) {
                    // Repeat the last frame when no new frame is available
                    if (log.isTraceEnabled()) {
                        log.trace("Duplicate frame " + lastFrame.getSyncTime() + " name " + lastFrame.streamId);
                    }
                    // The repeated frame gets another reference because the caller will release
                    // the one it receives.
                    lastFrame.frame.incrementRef();
                    buff.add(lastFrame);
                }
            }
            return buff;
        }
    }

    private boolean drainReady(ArrayList<VideoFrame> result, long syncTime) {
        while (!frames.isEmpty() && syncTime >= frames.firstKey()) {
            result.add(frames.pollFirstEntry().getValue());
        }
        return !result.isEmpty();
    }

    @Override
    public synchronized void close() {
        synchronized (lock) {
            if (running) {
                for (VideoFrame frame : frames.values()) {
                    frame.frame.decrementRef();
                }
                if (lastFrame != null) {
                    lastFrame.frame.decrementRef();
                }
                super.close();
            }
        }
    }

    @Override
    public long nextDataTime() {
        synchronized (lock) {
            long next = super.nextDataTime();
            // With an empty buffer, the last delivered frame's time stands in, so a stream that
            // only repeats still reports a time.
            if (next == -1 && lastFrame != null) {
                next = lastFrame.frame.getSyncTime();
            }
            return next;
        }
    }

    @Override
    public void drop(long syncTime) {
        synchronized (lock) {
            while (!frames.isEmpty() && syncTime >= frames.firstKey()) {
                frames.pollFirstEntry().getValue().frame.decrementRef();
            }
        }
    }

    @Override
    public String toString() {
        return "VideoStream " + super.toString();
    }
}
