/*
 * Video buffer that keeps frames reference-counted while they sit in it and caps its size at the
 * configured length by dropping the oldest. For each mixer step it hands out at most one late
 * frame plus any frames inside the delay window, and once a frame has been handed out it repeats
 * that frame when nothing new is available. Each returned entry carries its own reference; the
 * stream also holds one reference on the last handed-out frame until a newer one replaces it or
 * the stream closes.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores {@link com.norvanix.sdk.media.YUVFrame} received from different streams
 */
public class VideoStream extends BaseStream<VideoFrame, VideoFrame> {

    private static final Logger LOG = LoggerFactory.getLogger(VideoStream.class);

    private final int bufferLength;
    /**
     * Half the frame interval in milliseconds, e.g. 25 fps gives round(1000/25/2) = 20.
     */
    private final long halfFrameDelay;
    private VideoFrame lastFrame;
    private final MixerConfig config;

    public VideoStream(MixerClock clock, long syncDelay, String name, MixerConfig config) {
        super(clock, syncDelay, name);
        this.config = config;
        this.bufferLength = config.getMixerVideoBufferLength();
        this.halfFrameDelay = Math.round(1000d / config.getMixerVideoFps() / 2);
    }

    @Override
    public void add(VideoFrame videoFrame) {
        synchronized (lock) {
            if (running) {
                // The buffer takes its own reference before storing; any later drop from the
                // buffer releases it.
                videoFrame.frame.incrementRef();
                super.add(videoFrame);

                if (LOG.isTraceEnabled()) {
                    LOG.trace("Add video frame " + videoFrame.getSyncTime() + " stream " + videoFrame.name);
                }

                // Size is checked after the add, so the buffer holds at most bufferLength frames.
                if (frames.size() > bufferLength) {
                    LOG.warn("Drop video frame from mixer's buffer");
                    VideoFrame out = frames.pollFirstEntry().getValue();
                    out.frame.decrementRef();
                }
            }
        }
    }

    @Override
    public boolean isReady(long time) {
        synchronized (lock) {
            //do not block mixer if buffer is full, drop the oldest frame
            if (frames.size() >= (bufferLength - 1)) {
                if (frames.firstKey() < time) {
                    LOG.warn("Drop video frame from mixer's buffer on ready check");
                    VideoFrame out = frames.pollFirstEntry().getValue();
                    out.frame.decrementRef();
                }
            }

            // we get first frame if it is grather than mixer time frame
            // so we shoud substaract half frame delay to jeep smooting
            Long key = frames.ceilingKey(time - halfFrameDelay);
            return key != null;
        }
    }

    /**
     * Pool frames with specified delay
     *
     * @param time  is mixer time
     * @param delay is stream delay
     * @return frame list to mix
     */
    @Override
    public ArrayList<VideoFrame> pollFrames(long time, long delay) {
        synchronized (lock) {
            // Drains every frame keyed up to time minus delay; the base call re-enters the same
            // lock.
            ArrayList<VideoFrame> out = super.pollFrames(time - delay, 0);

            //drop late frames
            while (out.size() > 1) {
                VideoFrame vf = out.remove(0);
                vf.frame.decrementRef();

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Drop late video frame " + vf.getSyncTime() + " stream " + vf.name);
                }

            }

            drainUpTo2(out, time + delay);

            if (running) {
                if (!out.isEmpty()) {
                    // Moves the stream's extra reference from the previously kept frame to the
                    // newest returned one.
                    if (lastFrame != null) {
                        lastFrame.frame.decrementRef();
                    }
                    lastFrame = out.get(out.size() - 1);
                    lastFrame.frame.incrementRef();
                } else if (lastFrame != null) {
                    // repeat last frame when no new frame is available
                    if (LOG.isTraceEnabled()) {
                    LOG.trace("Duplicate frame " + lastFrame.getSyncTime() + " name " + lastFrame.name);
                    }
                    // The repeat gets a fresh reference so that each returned entry carries its
                    // own.
                    lastFrame.frame.incrementRef();
                    out.add(lastFrame);
                }
            }
            return out;
        }
    }

    private boolean drainUpTo2(ArrayList<VideoFrame> out, long time) {
        while (!frames.isEmpty() && time >= frames.firstKey()) {
            Map.Entry<Long, VideoFrame> entry = frames.pollFirstEntry();
            out.add(entry.getValue());
        }
        return !out.isEmpty();
    }

    @Override
    public synchronized void close() {
        synchronized (lock) {
            if (running) {
                // Releases the buffer's reference on every queued frame and the stream's reference
                // on the last frame before the base close clears the map.
                for (VideoFrame videoFrame : frames.values()) {
                    videoFrame.frame.decrementRef();
                }
                if (lastFrame != null) {
                    lastFrame.frame.decrementRef();
                }
                super.close();
            }
        }
    }

    @Override
    public long getFirstTime() {
        synchronized (lock) {
            long t = super.getFirstTime();
            // With an empty buffer, the last handed-out frame's time is reported instead of -1,
            // once any frame has been returned.
            if (t == -1) {
                if (lastFrame != null) {
                    t = lastFrame.frame.getSyncTime();
                }
            }
            return t;
        }
    }

    @Override
    protected VideoFrame wrap(VideoFrame videoFrame) {
        return videoFrame;
    }

    @Override
    public String toString() {
        return "VideoStream " + super.toString();
    }
}
