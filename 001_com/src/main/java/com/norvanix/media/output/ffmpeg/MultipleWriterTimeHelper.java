/*
 * Maps incoming audio and video timecodes onto a continuous output timeline, tracking each kind
 * separately. The first timecode seen after construction or after resetDeltas becomes that track's
 * base delta, and each output is the timecode minus the delta plus a shift. Output per track never
 * decreases: an earlier timecode returns -1 and leaves state unchanged. recordTimestamp keeps the
 * largest output from either track. resetDeltas re-bases both tracks so that the timeline
 * continues past the last output.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.TimestampUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleWriterTimeHelper {
    private static Logger log = LoggerFactory.getLogger("MultipleWriterTimeHelper");
    private long deltaVideoTime = -1;
    private long deltaAudioTime = -1;
    private long lastAudioTime = 0;
    private long lastVideoTime = 0;
    private long audioShift = 0;
    private long videoShift = 0;
    private Long recordTimestamp = 0L;
    private TimestampUnit timescaleOut;
    /**
     * Hold the previous lastAudioTime and lastVideoTime from before the latest conversion call, so
     * that resetDeltas can measure the size of the last step.
     */
    private long tmptimecode = 0;
    private long tmptimecode1 = 0;
    private long systemPauseStartTimeInMS = -1;
    private boolean keyFrameNotReceived = true;
    public MultipleWriterTimeHelper(TimestampUnit timescaleOut) {
        this.timescaleOut = timescaleOut;
    }

    public String printLog(long timecode, String trackName) {
        return "(" + trackName + ") timecode - " + timecode +
                "; deltaVideoTime - " + deltaVideoTime + ";\n" +
                "; deltaAudioTime - " + deltaAudioTime + ";\n" +
                "lastAudioTime - " + lastAudioTime + "; lastVideoTime - " + lastVideoTime + ";\n" +
                "timeOut - " + timescaleOut;
    }

    public long convertAudioTime(long timecode) {
        tmptimecode = lastAudioTime;
        if (deltaAudioTime == -1) {
            deltaAudioTime = timecode;
        }
        // Equal outputs are accepted, so a repeated timecode returns the same value again instead
        // of -1.
        if (timecode - deltaAudioTime + audioShift >= lastAudioTime) {
            lastAudioTime = timecode - deltaAudioTime + audioShift;
            if (lastAudioTime > recordTimestamp) {
                if (log.isDebugEnabled()) {
                    log.debug("(A) Set new recordTimestamp: " + lastAudioTime);
                }
                recordTimestamp = lastAudioTime;
            }
            return lastAudioTime;
        }
        return -1;
    }

    public void resetDeltas() {
        keyFrameNotReceived = true;
        deltaAudioTime = -1;
        // The new shift is the last output plus one more copy of the last step. Example: audio
        // outputs 20 and then 40 leave tmptimecode at 20, so audioShift becomes 40 + 40 - 20 = 60.
        // The next audio timecode, whatever its value, then becomes the delta and maps to 60. If
        // the last call was rejected, the step is 0 and the shift equals the last output.
        audioShift = lastAudioTime + lastAudioTime - tmptimecode;

        deltaVideoTime = -1;
        videoShift = lastVideoTime + lastVideoTime - tmptimecode1;
    }

    public long convertVideoTime(long timecode) {
        tmptimecode1 = lastVideoTime;
        if (deltaVideoTime == -1) {
            deltaVideoTime = timecode;
        }
        if (timecode - deltaVideoTime + videoShift >= lastVideoTime) {
            lastVideoTime = timecode - deltaVideoTime + videoShift;
            if (lastVideoTime > recordTimestamp) {
                if (log.isDebugEnabled()) {
                    log.debug("(V) Set new recordTimestamp: " + lastVideoTime);
                }
                recordTimestamp = lastVideoTime;
            }
            return lastVideoTime;
        }
        return -1;
    }

    public long getDeltaTime() {
        // Returns -1 until at least one track has set a delta since construction or the last
        // reset.
        return Math.max(deltaAudioTime, deltaVideoTime);
    }

    public long getAudioDuration() {
        return lastAudioTime;
    }

    public long getSystemPauseStartTimeInMS() {
        return systemPauseStartTimeInMS;
    }

    public void setSystemPauseStartTimeInMS(long systemPauseStartTimeInMS) {
        this.systemPauseStartTimeInMS = systemPauseStartTimeInMS;
    }

    public boolean isKeyFrameNotReceived() {
        return keyFrameNotReceived;
    }

    public void setKeyFrameNotReceived(boolean keyFrameNotReceived) {
        this.keyFrameNotReceived = keyFrameNotReceived;
    }
}
