/*
 * Draws layouts into the shared output with a pool of worker threads. Under lock it clears the
 * canvas, applies the background and prepares name text, then walks the priority groups in order.
 * Each group is written either on the calling thread or split into contiguous ranges across the
 * workers. The caller waits on a CyclicBarrier until every worker of a group has arrived, so each
 * group completes before the next begins.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class decoding and mixing layout or all canvas element into single digital wall in separate threads
 */
public class MultiThreadedCanvas extends AbstractCanvas {
    private static final Logger logger = LoggerFactory.getLogger(MultiThreadedCanvas.class);
    /**
     * Max Thread count, used for mixing
     */
    private final int threadCount;
    private final ExecutorService executor;
    /**
     * Sized threadCount + 1, so it trips only once all workers and the caller have arrived.
     */
    private final CyclicBarrier barrier;

    protected MultiThreadedCanvas(MixerConfig config) {
        super(config);

        this.threadCount = config.getMixerVideoThreads();
        // The pool has threadCount threads; the barrier needs all threadCount writers of a group
        // running together.
        this.executor = ExecutorFactory.create(threadCount, threadCount, "MultiThreaded-mixer-");

        // Barrier for all worker threads plus the calling thread
        this.barrier = new CyclicBarrier(threadCount + 1);
    }

    @Override
    protected void writeLayouts(Layout[] layout) {
        synchronized (lock) {
            nativeCanvas.clear();
            background.applyBackground(output);
            prepareText(layout);
            for (Layout[] l : splitByPriority(layout)) {
                writeInParallel(l);
            }
        }
    }

    /**
     * Splits the sorted array into runs of equal priority: priorities 3, 3, 1 give [3, 3] and [1].
     * Only adjacent equal values are grouped, so this depends on the sort in setLayouts.
     */
    private List<Layout[]> splitByPriority(Layout[] array) {
        List<Layout[]> result = new ArrayList<>();
        if (array.length == 0) {
            return result;
        }
        int startIndex = 0;
        int priority = array[startIndex].getPriority();
        for (int i = 0; i < array.length; i++) {
            if (array[i].getPriority() != priority) {
                result.add(Arrays.copyOfRange(array, startIndex, i));
                startIndex = i;
                priority = array[i].getPriority();
            }
        }
        result.add(Arrays.copyOfRange(array, startIndex, array.length));
        return result;
    }


    private void writeInParallel(Layout[] layout) {
        // Groups smaller than threadCount are drawn serially, and the barrier is not awaited.
        if (layout.length < threadCount) {
            //write in current thread
            for (Layout l : layout) {
                if (logger.isDebugEnabled()) logger.debug("Write layout " + l);
                writeLayout(l);
            }
        } else {
            // Each worker gets delta layouts and the last takes the remainder: 10 layouts over 4
            // threads give delta 2 and ranges [0,2), [2,4), [4,6), [6,10).
            int delta = (int) Math.floor((double) layout.length / threadCount);

            for (int i = 0; i < threadCount; i++) {
                if (i == threadCount - 1) {
                    this.executor.submit(new LayoutWriter(layout, i * delta, layout.length));
                } else {
                    this.executor.submit(new LayoutWriter(layout, i * delta, i * delta + delta));
                }
            }

            try {
                // Blocks until every writer of this group has reached the barrier.
                this.barrier.await();
            } catch (InterruptedException e) {
                logger.error("Interrupted", e);
            } catch (BrokenBarrierException e) {
                logger.error("Broken barrier", e);
            }

        }
        // Returns the barrier to its initial state before the next group.
        this.barrier.reset();
    }


    @Override
    public void release() {
        super.release();
        // Runs after the canvas resources are released; shutdownNow interrupts the pool's writer
        // threads.
        this.executor.shutdownNow();
    }

    /**
     * Draws one half-open range [from, to) of a group, then arrives at the barrier.
     */
    class LayoutWriter implements Runnable {

        private final Layout layouts[];
        private final int from, to;

        public LayoutWriter(Layout layouts[], int from, int to) {
            this.layouts = layouts;
            this.from = from;
            this.to = to;
        }

        @Override
        public void run() {
            // Throwable is caught so the writer still reaches the barrier; without that, the
            // caller's await would never return.
            try {
                writeRange();
            } catch (Throwable t) {
                logger.error("Failed to process mixer canvas write", t);
            }
            try {
                MultiThreadedCanvas.this.barrier.await();
            } catch (InterruptedException e) {
                logger.error("Interrupted", e);
            } catch (BrokenBarrierException e) {
                logger.error("Broken barrier", e);
            }
        }

        private void writeRange() {
            for (int layoutIndex = from; layoutIndex < to; layoutIndex++) {
                Layout l = layouts[layoutIndex];
                if (logger.isDebugEnabled()) logger.debug("Write layout " + l);
                writeLayout(l);
            }
        }
    }

}
