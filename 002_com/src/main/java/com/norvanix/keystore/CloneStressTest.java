/*
 * Stress-tests concurrent cloning of one decoded 1920x1080 frame. Fifteen worker threads each
 * clone the frame in a loop, keep at most five clones, and call decrementRef on the oldest before
 * cloning again. If any single clone takes longer than CLONE_TIMEOUT_MS, the worker prints the
 * frame height and calls System.exit(1), which ends the whole JVM. The class-level @Ignore keeps
 * JUnit from running it by default.
 */
package com.norvanix.keystore;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;

import java.util.ArrayList;
import java.util.List;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Clones a large decoded frame from several threads at once and
 * exits the process if a single clone takes longer than the timeout.
 */
@Ignore
public class  CloneStressTest {

    /**
     * Upper bound in milliseconds for one clone() call; going over it ends the process with exit
     * status 1.
     */
    private static final long CLONE_TIMEOUT_MS = 1000;


    @Test
    public void runCloneStress() throws InterruptedException {
        BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(1280, 720));
        // All fifteen workers share this single 1080p frame as their clone source.
        DecoderResult bigVideoFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(1920, 1080));


        int cloneThreadCount = 15;
        ArrayList<Thread> cloneThreads = new ArrayList<>(cloneThreadCount);
        for (int i = 0; i < cloneThreadCount; i++) {
            Thread cloneThread = startCloneThread(bigVideoFrame);
            cloneThreads.add(cloneThread);
        }

        // Workers loop forever and only print interrupts. These joins therefore return only if a
        // worker's run ends by an exception, or when the process ends through System.exit.
        for (Thread cloneThread : cloneThreads) {
            cloneThread.join();
        }
    }

    private Thread startCloneThread(DecoderResult sourceResult) {
        Thread thread = new Thread(new CloneWorker(sourceResult));
        thread.start();
        return thread;
    }

    public static class CloneWorker implements Runnable {

        private static final int CACHE_SIZE = 5;
        DecoderResult sourceResult;
        List<DecoderResult> cache;

        public CloneWorker(DecoderResult sourceResult) {
            this.sourceResult = sourceResult;
            cache = new ArrayList<>(CACHE_SIZE);
        }

        @Override
        public void run() {
            while (true) {
                // Caps the per-worker cache at CACHE_SIZE. Once five clones are held, this pass
                // removes and releases the oldest, so the size drops to 4, and the next pass
                // clones again. From then on, cloning and releasing alternate.
                if (cache.size() >= CACHE_SIZE) {
                    DecoderResult result = cache.remove(0);
                    result.decrementRef();
                    continue;
                }
                long cloneStarted = System.currentTimeMillis();
                DecoderResult clone = sourceResult.clone();
                long timeSpent = System.currentTimeMillis() - cloneStarted;
                // Measured in wall-clock time: 1001 ms fails, while exactly 1000 ms passes.
                if (timeSpent > CLONE_TIMEOUT_MS) {
                    System.out.println("Cloning of " + sourceResult.getHeight() + " took " + (System.currentTimeMillis() - cloneStarted));
                    clone.decrementRef();
                    System.exit(1);
                }
                cache.add(clone);
                try {
                    // An interrupt is only printed; the loop keeps running.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
