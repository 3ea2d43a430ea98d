/*
 * Starts twenty TranscoderStressTest threads at once and polls once a second until none is alive,
 * so the test lasts as long as the slowest thread.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelThreadTest {

    private static Logger log = LoggerFactory.getLogger(ParallelThreadTest.class);

    @Test
    public void runThreadsUntilDone() {

        List<TranscoderStressTest> threads = new ArrayList<>();
        for (int k = 0; k < 20; k++) {
            threads.add(new TranscoderStressTest());
        }

        for (TranscoderStressTest thread : threads) {
            thread.start();
        }

        while (!allThreadsFinished(threads)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error("ERROR ", e);
            }
        }
    }

    /**
     * Returns false at the first live thread, and true when all have ended or the list is empty.
     */
    private boolean allThreadsFinished(List<TranscoderStressTest> threads) {
        for (Thread thred : threads) {
            if (thred.isAlive()) {
                return false;
            }
        }
        return true;
    }
}
