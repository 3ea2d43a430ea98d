/*
 * Feeds queued audio and video tasks to many output writers from one shared thread. Each writer
 * gets its own priority queue ordered by task time, created on the first add. Every pass drops
 * writers that report destroyed, then hands at most one task from each queue to its writer, so
 * writers take turns. A failing writer is logged without stopping the others, and the thread
 * sleeps only after a pass that wrote nothing.
 */
package com.norvanix.media.output.ffmpeg;

import java.util.Comparator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonFileRecorderThread extends Thread {

    public static final String COMMON_FILE_RECORDER_THREAD = "CommonFileRecorderThread";
    private static final Logger log = LoggerFactory.getLogger(COMMON_FILE_RECORDER_THREAD);
    private static final int DATA_WAITING_TIME = 50;
    /**
     * The map is concurrent because addWriterTask and removeWriterIfExist are public and can run
     * while run iterates.
     */
    private ConcurrentHashMap<OutputTaskWriter, Queue<WriterTask>> queue = new ConcurrentHashMap<OutputTaskWriter, Queue<WriterTask>>();

    public void addWriterTask(WriterTask task) {
        if (task.getOutputTaskWriter() == null) {
            log.warn("Trying add task with empty output writer");
            return;
        }
        // PriorityBlockingQueue grows past its initial capacity of 50, so adds never fail for
        // size. Tasks with equal times come out in no fixed order.
        queue.computeIfAbsent(task.getOutputTaskWriter(), t -> new PriorityBlockingQueue<>(50, Comparator.comparingLong(WriterTask::getTimeInMS))).add(task);
    }

    @Override
    public void run() {
        while (true) {
            try {
                int taskCount = 0;
                queue.entrySet().removeIf(e -> e.getKey().isDestroyed());
                for (Map.Entry<OutputTaskWriter, Queue<WriterTask>> entry : queue.entrySet()) {
                    Queue<WriterTask> writerTasks = entry.getValue();
                    WriterTask task = writerTasks.poll();
                    if (task != null) {
                        try {
                            feedWriter(writerTasks, task);
                            taskCount++;
                        } catch (Exception e) {
                            log.error("Error while feeding writer " + task.getOutputTaskWriter(), e);
                        }
                    }

                }

                if (taskCount == 0) {
                    // Sleeping only after an idle pass lets a busy thread drain at full speed. An
                    // interrupt during the sleep ends the loop.
                    sleep(DATA_WAITING_TIME);
                }
            } catch (InterruptedException e) {
                log.info("CommonFileRecorderThread interrupted");
                break;
            } catch (Exception e) {
                log.error("Error in CommonFileRecorderThread", e);
            }
        }
    }

    private void feedWriter(Queue<WriterTask> writerTasks, WriterTask task) {
        OutputTaskWriter outputTaskWriter = task.getOutputTaskWriter();

        if (task instanceof AudioWriterTask) {
            outputTaskWriter.writeAudio((AudioWriterTask) task);
        } else {
            outputTaskWriter.writeVideo((VideoWriterTask) task);
        }
        // Reports how many tasks are still waiting for this writer after the one just written.
        outputTaskWriter.updateWriterQueueSize(writerTasks.size());
    }


    public void removeWriterIfExist(OutputTaskWriter outputTaskWriter) {
        queue.remove(outputTaskWriter);
    }

    /**
     * Counts the writers served by this thread, not pending tasks; the manager balances threads on
     * this number.
     */
    public int getQueueSize() {
        return queue.size();
    }

}
