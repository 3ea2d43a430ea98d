/*
 * A shared worker thread that writes media for many OutputTaskWriters. Each writer gets its own
 * priority queue ordered by getTimeInMS, and each loop pass takes at most one task from every
 * queue, so writers are served in turn. Writers that report isDestroyed are dropped at the start
 * of each pass, and the thread sleeps 50 ms when a pass writes nothing.
 * CommonFileRecorderThreadManager keeps the usage counter to pick the least used thread. The loop
 * ends only when an InterruptedException reaches it.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonFileRecorderThread extends Thread {
    public static final String COMMON_FILE_RECORDER_THREAD = "CommonFileRecorderThread";
    private static final Logger log = LoggerFactory.getLogger(COMMON_FILE_RECORDER_THREAD);
    private static final int DATA_WAITING_TIME = 50;
    private static final int QUEUE_INITIAL_SIZE = Settings.FILE_RECORDER_THREAD_QUEUE_INITIAL_SIZE.getValue();
    private AtomicInteger usageCounter;
    /**
     * Keyed by writer; a writer gets its queue on its first task.
     */
    private ConcurrentHashMap<OutputTaskWriter, Queue<WriterTask>> queue;


    public CommonFileRecorderThread() {
        usageCounter = new AtomicInteger(0);
        queue = new ConcurrentHashMap<>();
    }

    public void incrementUsage() {
        usageCounter.incrementAndGet();
    }

    public void decrementUsage() {
        usageCounter.decrementAndGet();
    }

    public int getUsageCounter() {
        return usageCounter.get();
    }

    public void addWriterTask(WriterTask writerTask) {
        if (writerTask.getOutputTaskWriter() == null) {
            log.warn("Trying add task with empty output writer");
            return;
        }
        // computeIfAbsent makes concurrent first adds for one writer share a single queue. The
        // queue's initial capacity comes from settings.
        queue.computeIfAbsent(writerTask.getOutputTaskWriter(), t -> new PriorityBlockingQueue<>(QUEUE_INITIAL_SIZE, Comparator.comparingLong(WriterTask::getTimeInMS)))
                .add(writerTask);
    }

    @Override
    public void run() {
        boolean dataFed;
        while (true) {
            try {
                dataFed = false;
                queue.entrySet().removeIf(e -> e.getKey().isDestroyed());
                for (Map.Entry<OutputTaskWriter, Queue<WriterTask>> entry : queue.entrySet()) {
                    // This local shadows the map field and holds one writer's task queue.
                    Queue<WriterTask> queue = entry.getValue();
                    WriterTask task = queue.poll();
                    if (task != null) {
                        try {
                            feedWriter(queue, task);
                            dataFed = true;
                        } catch (Exception e) {
                            log.error("Error while feeding writer " + task.getOutputTaskWriter(), e);
                            if (task.getMediaProcessor() != null) {
                                queue.clear();
                                task.getOutputTaskWriter().updateWriterQueueSize(0);
                                task.getMediaProcessor().handleError(e);
                            }

                        }
                    }
                }

                if (!dataFed) {
                    sleep(DATA_WAITING_TIME);
                }
            } catch (InterruptedException ie) {
                log.info("CommonFileRecorderThread interrupted");
                return;
            } catch (Exception e) {
                log.error("Error in CommonFileRecorderThread", e);
            }
        }
    }

    /**
     * Any task that is not audio is cast to VideoWriterTask. After the write, the writer is told
     * how many tasks remain in its queue.
     */
    private void feedWriter(Queue<WriterTask> queue, WriterTask task) {
        OutputTaskWriter outputWriter = task.getOutputTaskWriter();
        if (task instanceof AudioWriterTask) {
            outputWriter.writeAudio((AudioWriterTask) task);
        } else {
            outputWriter.writeVideo((VideoWriterTask) task);
        }
        outputWriter.updateWriterQueueSize(queue.size());
    }

    /**
     * True only if the writer had a queue here, which lets the manager lower the right usage
     * counter.
     */
    public boolean removeWriterIfExist(OutputTaskWriter outputWriter) {
        return queue.remove(outputWriter) != null;
    }

    public List<OutputTaskWriter> getWriters() {
        return Collections.list(queue.keys());
    }

    /**
     * Counts writers that have a queue, not pending tasks.
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Builds one map per writer with its stream names and its pending task count.
     */
    public List<Object> getFullInfo() {
        List<Object> result = new ArrayList<>();

        for (Map.Entry<OutputTaskWriter, Queue<WriterTask>> entry : queue.entrySet()) {
            Map<String, Object> info = new HashMap<>();
            Queue<WriterTask> queue = entry.getValue();

            info.put("streams", entry.getKey().getStreamsNames());
            info.put("queueSize", queue.size());

            result.add(info);
        }

        return result;
    }
}
