/*
 * Submits 300 asynchronous H.264-to-MP4 writes named test0 to test299 to a cached thread pool. It
 * pauses 2 s before every fifth submission, and logs "Done" once all are queued, not when they
 * finish.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.test.transcoding.H264ToMP4Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileWriterTest extends Test
{

    /**
     * A cached pool creates threads as needed, so tasks still writing when new ones arrive get new
     * threads instead of waiting.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public void run()
    {
        long startTime = System.currentTimeMillis();
        String prefix = "test";
        for(int i = 0; i < 300; i++) {
            // The pause fires at i = 0, 5, 10 and so on, 60 times in all, adding about 120 s to
            // the submission phase.
            if(i % 5 == 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Copied into an effectively final local so the lambda can capture it; the name is
            // built here on the calling thread.
            int finalI = i;
            String name = prefix + finalI;
            CompletableFuture.runAsync(() -> new H264ToMP4Test().saveToMP4(name), executorService);
        }

        log.info("Done");
    }

}
