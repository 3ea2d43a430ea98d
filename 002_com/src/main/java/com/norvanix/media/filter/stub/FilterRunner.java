/*
 * Drives an FpsFilter at 30 fps from a stub source that makes a frame about every 99 ms, stamped
 * with elapsed wall-clock time. The filter must therefore duplicate frames to reach its target.
 * Each output is logged and recorded in an FpsMeter. Once a second the generated count and
 * measured rate are logged and the per-second counters are reset, and after nine seconds the
 * process exits.
 */
package com.norvanix.media.filter.stub;

import com.norvanix.media.filter.FpsFilter;
import com.norvanix.media.stats.FpsMeter;
import com.norvanix.media.test.Test;
import com.norvanix.sdk.media.YUVFrame;

import org.slf4j.LoggerFactory;

public class FilterRunner extends Test {

    private FpsFilter fpsFilter;

    private int  outCount = 0;
    private int  generatedFrames = 0;
    private FpsMeter rateMeter = new FpsMeter();
    private long runTimeMs = 9_000;


    @Override
    @org.junit.Test
    public void run() {
        fpsFilter = new FpsFilter(LoggerFactory.getLogger("Filter"), 30, 1.0);
        long tsIn = 0;
        long startTime = System.currentTimeMillis();
        long timeStamp = System.currentTimeMillis();
        long printStamp = System.currentTimeMillis();

        while (true) {
            try {
                // Sleeping about 99 ms per input gives roughly 10 input frames a second against
                // the 30 fps target.
                Thread.sleep(99);
                StubFrame frame = new StubFrame();
                generatedFrames++;
                frame.setSyncTime(tsIn);

                YUVFrame[] frames = fpsFilter.filter(frame);
                log.info("Filtered size " + frames.length);
                for (YUVFrame fram : frames) {
                    // The reference is taken before logging and released after it, so each output
                    // is held while it is read.
                    fram.incrementRef();
                    logPicture(fram);
                    fram.decrementRef();
                    outCount++;
                    rateMeter.record(1, System.currentTimeMillis());

                }
                log.info("Filtered frames " + outCount);

                // Advancing by the measured elapsed time, rather than a fixed 99 ms, ties each
                // input sync time to the real sleep duration.
                tsIn += (System.currentTimeMillis() - timeStamp);
                timeStamp = System.currentTimeMillis();


                if (System.currentTimeMillis() - printStamp >= 1000) {
                    printStamp = System.currentTimeMillis();
                    printResult();
                    generatedFrames = 0;
                    outCount = 0;
                }

                if (System.currentTimeMillis() - startTime >= runTimeMs) {
                    // System.exit is the loop's only way out; an interrupt is printed and the loop
                    // goes on.
                    finish();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            log.info("Filter " + fpsFilter);
        }

    }

    private void logPicture(YUVFrame fram) {
        log.info("Picture syncTime " + fram.getSyncTime());
    }

    private void finish() {
        printResult();
        System.exit(1);
    }

    private void printResult() {
        StringBuilder sb = new StringBuilder();
        sb.append("Result: \n");
        sb.append("generatedFrames: " + generatedFrames + "\n");
        sb.append("Rate: " + rateMeter.getRate(System.currentTimeMillis()));
        log.info(sb.toString());
    }


}
