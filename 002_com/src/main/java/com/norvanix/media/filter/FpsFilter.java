package com.norvanix.media.filter;

import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.media.YUVFrame;

import org.slf4j.Logger;

/**
 * Adjusts video frame rate to a target value.
 * <p>
 * When the source runs faster than the target FPS, frames are dropped to keep the timeline steady.
 * Conversely, when the source runs slower, previous frames are duplicated to fill the gaps.
 * </p>
 */
public class FpsFilter implements FrameFilter {

    private static final YUVFrame[] EMPTY_FRAMES = new YUVFrame[0];
    private static final long MS_PER_SECOND = 1000L;
    private static final long MS_SCALE = 1_000L;
    private static final long CLOCK_RATE = 90_000L;

    private final long fps;
    private final long maxGapFrames;
    private final int gopSize;
    private final Logger log;

    private long firstSyncTime = -1;
    private long framesIn = 0;
    private long framesOut = 0;
    private long duplicates = 0;
    private long drops = 0;

    private YUVFrame lastFrame;

    public FpsFilter(Logger log, long fps, double allowedGapSeconds) {
        this(log, fps, allowedGapSeconds, 0);
    }

    public FpsFilter(Logger log, long fps, double allowedGapSeconds, int gopSize) {
        this.fps = fps;
        // Largest run of frames filled by duplication, e.g. 30 fps and 1.0 s gives 30.
        this.maxGapFrames = Math.round(fps * allowedGapSeconds);
        this.gopSize = gopSize;
        this.log = log;
    }

    /**
     * Adjusts the incoming frame to the target FPS.
     *
     * When the input is too fast some frames are dropped, and when it is too slow
     * missing frames are duplicated to maintain a constant frame rate.
     *
     * In slow-frame scenarios the interval between frames might exceed
     * {@code allowedGapSeconds}; the gap is then skipped and only the new frame is returned.
     *
     * @param inFrame incoming video frame
     * @return array containing zero or more frames that match the target FPS
     */
    @Override
    public synchronized YUVFrame[] filter(YUVFrame inFrame) {
        // Works on a soft clone so stamping never changes the caller's frame; the filter holds one
        // reference until it is replaced or released.
        YUVFrame frame = inFrame.softClone();
        if (frame == null) {
            return EMPTY_FRAMES;
        }
        frame.incrementRef();
        framesIn++;
        // The first frame only sets the time origin and is kept for duplication; nothing is
        // emitted yet.
        if (firstSyncTime == -1) {
            firstSyncTime = frame.getSyncTime();
            lastFrame = frame;
            return EMPTY_FRAMES;
        }

        // Ideal output frame index for this frame's time: elapsed ms scaled to fps, e.g. 99 ms at
        // 30 fps rounds to 3.
        long toFrameForTimecode = Math.round(ClockUtils.scaleTicksExact(frame.getSyncTime() - firstSyncTime, MS_SCALE, fps));

        // How many frames are owed since the last output; 1 means exactly on schedule.
        long delta = toFrameForTimecode - framesOut;

        // Too early: the newer frame replaces the buffered one instead of being emitted, so the
        // latest picture is the one duplicated later.
        if (delta < 1) {
            lastFrame.decrementRef();
            drops++;
            lastFrame = frame;
            return EMPTY_FRAMES;
        }

        // Gap beyond the limit: skip the missing slots instead of filling them with copies, but
        // advance framesOut so later stamps stay on the timeline.
        if (delta > maxGapFrames) {
            log.warn("FPSFilter gap is too big, delta " + delta + " limit " + maxGapFrames);
            lastFrame.decrementRef();
            framesOut = framesOut + delta - 1;
            drops += (delta-1);
            stampFrame(frame);
            framesOut++;
            lastFrame = frame;
            return new YUVFrame[] { frame };
        }

        // Emits delta-1 copies of the previous frame, then the new frame last, each stamped with
        // the next sequential slot.
        YUVFrame[] outs = new YUVFrame[(int)delta];
        for (int i = 0; i < delta; i++) {
            if(i < delta-1) {
                YUVFrame rep = lastFrame.softClone();
                if(rep == null) {
                    log.error("Failed to soft clone frame! " + inFrame);
                    // On clone failure the pending slots are still counted as output so the
                    // timeline does not slip back.
                    releaseFrames(outs);
                    framesOut += (delta-i);
                    return EMPTY_FRAMES;
                }

                stampFrame(rep);
                outs[i] = rep;
                duplicates++;
                framesOut++;

            } else {
                lastFrame.decrementRef();
                lastFrame = frame;
                stampFrame(frame);
                outs[i] = frame;
                framesOut++;
            }
        }
        return outs;
    }

    private void releaseFrames(YUVFrame[] outFrames) {
        for (int i = 0; i < outFrames.length; i++) {
            YUVFrame outFrame = outFrames[i];
            if(outFrame != null) {
                outFrame.decrementRef();
            }
        }
    }

    /**
     * Stamps a frame with sequential timecodes based on the target FPS.
     */
    private void stampFrame(YUVFrame frame) {

        long framesOutForSyncTime = framesOut;
        long framesOutForTimecode = framesOut;
        long msOffset = Math.round(ClockUtils.scaleTicksExact(framesOutForSyncTime, fps, MS_SCALE));
        long syncTime = msOffset + firstSyncTime;
        long timecode = Math.round(ClockUtils.scaleTicksExact(framesOutForTimecode, fps, CLOCK_RATE));

        frame.setSyncTime(syncTime);
        frame.setTimecode(timecode);
        // With a GOP size set, every gopSize-th slot is marked pic type 1 and the rest 2; zero
        // leaves pic type unchanged.
        if (gopSize != 0) {
            if (framesOut % gopSize == 0) {
                frame.setPic_type(1);
            } else {
                frame.setPic_type(2);
            }
        }
    }

    /**
     * Releases the last buffered frame.
     */
    @Override
    public synchronized void release() {
        if(lastFrame != null) {
            lastFrame.decrementRef();
            lastFrame = null;
        }
    }

    @Override
    public String toString() {
        return "FPSFilter{" +
                "fps=" + fps +
                ", firstInTs=" + firstSyncTime +
                ", framesIn=" + framesIn +
                ", framesOut=" + framesOut +
                ", duplicates=" + duplicates +
                ", drops=" + drops +
                ", lastFrame=" + lastFrame +
                '}';
    }
}
