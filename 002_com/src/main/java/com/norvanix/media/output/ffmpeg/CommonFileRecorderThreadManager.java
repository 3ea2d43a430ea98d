/*
 * Hands out shared recorder threads. Until the configured maximum is reached, each call starts a
 * new named thread. After that it returns the pooled thread that serves the fewest writers.
 * Removing a writer is forwarded to every pooled thread.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;

public class CommonFileRecorderThreadManager {
    private static final int MAX_RECORDER_THREADS = Settings.FILE_RECORDER_THREAD_POOL_MAX_SIZE.getValue().intValue();
    private static final List<CommonFileRecorderThread> writerThreadPool = new ArrayList<>();


    public static synchronized CommonFileRecorderThread get() {
        CommonFileRecorderThread writerThread = null;
        if (writerThreadPool.size() < MAX_RECORDER_THREADS) {
            writerThread = new CommonFileRecorderThread();
            writerThread.start();
            // The suffix is the thread's 1-based position in the pool; for example, the third
            // thread is named CommonFileRecorderThread-3.
            writerThread.setName(CommonFileRecorderThread.COMMON_FILE_RECORDER_THREAD + "-" + (writerThreadPool.size() + 1));
            writerThreadPool.add(writerThread);
        } else {
            // pool is full choose thread with minimal items
            writerThread = getLeastBusyThread();
        }
        return writerThread;
    }

    private static CommonFileRecorderThread getLeastBusyThread() {
        CommonFileRecorderThread leastBusyThread = null;
        for (CommonFileRecorderThread thread : writerThreadPool) {
            if (leastBusyThread == null) {
                leastBusyThread = thread;
            } else {
                // The strict comparison keeps the earliest pooled thread on ties. With an empty
                // pool, as when the maximum is zero or less, null is returned.
                if (thread.getQueueSize() < leastBusyThread.getQueueSize()) {
                    leastBusyThread = thread;
                }
            }
        }
        return leastBusyThread;
    }

    public static void removeWriterIfExist(OutputTaskWriter outputTaskWriter) {
        for (CommonFileRecorderThread thread : writerThreadPool) {
            thread.removeWriterIfExist(outputTaskWriter);
        }
    }
}
