/*
 * Feeds synthetic frames with chosen sync-time steps into FpsFilter and checks the total number of
 * frames it emits. The first frame only primes the filter and returns nothing, so each loop runs
 * one extra iteration. The checks use assert, so they only fail when JVM assertions are enabled.
 */
package com.norvanix.media.filter.stub;

import com.norvanix.media.filter.FpsFilter;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.media.YUVFrame;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FpsFilterCases {

    private static final Logger log = LoggerFactory.getLogger("Filter");


    @Test
    public void testSlowSource() {
        long framesOut = 0;

        long targetFps = 30;
        FpsFilter filter = new FpsFilter(log, targetFps, 1);
        long tsIn = 0;
        long inTimeStep = 99;

        // Eleven frames 99 ms apart span 990 ms, so an input of about 10 fps must be padded with
        // duplicates up to 30 frames.
        for (int i = 0; i < 11; i++) {

            StubFrame frame = new StubFrame();
            frame.setSyncTime(tsIn);
            // The filter re-stamps the timecode of its outputs, so this 90 kHz value only
            // describes the input.
            frame.setTimecode(ClockUtils.msToTicks(tsIn, 90000));

            tsIn += inTimeStep;
            YUVFrame[] frames = filter.filter(frame);
            framesOut += frames.length;

        }

        System.out.println("Filter " + filter);
        assert framesOut == targetFps;
    }

    @Test
    public void testDropsTo10Fps() {
        long framesOut = 0;

        long targetFps = 10;
        FpsFilter filter = new FpsFilter(log, targetFps, 1);
        long tsIn = 0;
        long inTimeStep = 33;

        // Thirty-one frames 33 ms apart also span 990 ms; with a 10 fps target the surplus frames
        // are dropped, leaving 10.
        for (int i = 0; i < targetFps * 3 + 1; i++) {

            StubFrame frame = new StubFrame();
            frame.setSyncTime(tsIn);
            frame.setTimecode(ClockUtils.msToTicks(tsIn, 90000));

            tsIn += inTimeStep;
            YUVFrame[] frames = filter.filter(frame);
            framesOut += frames.length;

        }

        System.out.println("Filter " + filter);
        assert framesOut == targetFps;
    }

    @Test
    public void testSteadyThirtyFps() {
        long framesOut = 0;

        long targetFps = 30;
        FpsFilter filter = new FpsFilter(log, targetFps, 1);
        long tsIn = 0;
        long inTimeStep = 33;

        // An input of about 30 fps should pass through one-to-one, so 31 inputs give 30 outputs.
        for (int i = 0; i < targetFps + 1; i++) {

            StubFrame frame = new StubFrame();
            frame.setSyncTime(tsIn);
            frame.setTimecode(ClockUtils.msToTicks(tsIn, 90000));

            tsIn += inTimeStep;
            YUVFrame[] frames = filter.filter(frame);
            framesOut += frames.length;

        }

        System.out.println("Filter " + filter);
        assert framesOut == targetFps;
    }

    @Test
    public void testGapDrop() {
        long framesOut = 0;

        long targetFps = 30;
        FpsFilter filter = new FpsFilter(log, targetFps, 1);
        long tsIn = 0;
        // A 2000 ms jump is about 60 frames at 30 fps, beyond the 30-frame limit from one allowed
        // second. The gap is skipped and only the second frame comes out.
        long inTimeStep = 2000;


        for (int i = 0; i < 2; i++) {

            StubFrame frame = new StubFrame();
            frame.setSyncTime(tsIn);
            frame.setTimecode(ClockUtils.msToTicks(tsIn, 90000));

            tsIn += inTimeStep;
            YUVFrame[] frames = filter.filter(frame);
            framesOut += frames.length;

        }

        System.out.println("Filter " + filter);
        assert framesOut == 1;
    }

}
