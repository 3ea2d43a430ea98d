/*
 * Process-wide, lazily created pool of CommonFileRecorderThread workers. Each get() starts a new
 * named thread until the pool reaches FILE_RECORDER_THREAD_POOL_MAX_SIZE, then hands out the
 * thread with the lowest usage counter. Either way, the returned thread's counter goes up by one.
 * removeWriterIfExist lowers the counter on each thread that held a queue for the writer. Every
 * method that reads or changes the pool locks the manager.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonFileRecorderThreadManager {
    private static CommonFileRecorderThreadManager instance;
    private final int MAX_RECORDER_THREADS = Settings.FILE_RECORDER_THREAD_POOL_MAX_SIZE.getValue();
    private final List<CommonFileRecorderThread> writerThreadPool;

    private CommonFileRecorderThreadManager() {
        writerThreadPool = new ArrayList<>();
    }

    public static synchronized CommonFileRecorderThreadManager getInstance() {
        if (instance == null) {
            instance = new CommonFileRecorderThreadManager();
        }
        return instance;
    }

    public synchronized CommonFileRecorderThread get() {
        CommonFileRecorderThread thread;
        if (writerThreadPool.size() < MAX_RECORDER_THREADS) {
            thread = new CommonFileRecorderThread();
            thread.start();
            // Names count from 1, so the third thread created is CommonFileRecorderThread-3.
            thread.setName("CommonFileRecorderThread-" + (writerThreadPool.size() + 1));
            thread.incrementUsage();
            writerThreadPool.add(thread);
        } else {
            thread = getLeastBusyThread();
        }
        return thread;
    }

    /**
     * Reached only when the pool already holds the maximum number of threads. Ties keep the
     * earliest thread: counters 3, 1, 1 pick the second thread, whose counter then reads 2.
     */
    private synchronized CommonFileRecorderThread getLeastBusyThread() {
        CommonFileRecorderThread result = null;
        for (CommonFileRecorderThread thread : writerThreadPool) {
            if (result == null) {
                result = thread;
            } else if (thread.getUsageCounter() < result.getUsageCounter()) {
                result = thread;
            }
        }
        result.incrementUsage();
        return result;
    }

    public synchronized void removeWriterIfExist(OutputTaskWriter outputTaskWriter) {
        for (CommonFileRecorderThread thread : writerThreadPool) {
            if (thread.removeWriterIfExist(outputTaskWriter)) {
                thread.decrementUsage();
            }
        }
    }


    /**
     * Reports each thread's id, its number of writers with queues, per-writer details and its
     * usage counter.
     */
    public synchronized List<Object> getFullInfo() {
        List<Object> result = new ArrayList<>();

        for (CommonFileRecorderThread thread : writerThreadPool) {
            Map<String, Object> info = new HashMap<>();

            info.put("threadId", thread.getId());
            info.put("writersCount", thread.getQueueSize());
            info.put("writersInfo", thread.getFullInfo());
            info.put("usageCounter", thread.getUsageCounter());
            result.add(info);
        }

        return result;
    }
}
