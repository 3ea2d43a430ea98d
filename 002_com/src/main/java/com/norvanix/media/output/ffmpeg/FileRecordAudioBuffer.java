package com.norvanix.media.output.ffmpeg;

import java.util.LinkedList;
import java.util.Queue;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffer for storing audio packets
 * while waiting for video packets
 */
public class FileRecordAudioBuffer {
    private static Logger log = LoggerFactory.getLogger("FileRecordAudioBuffer");
    private int maxSize;
    private Queue<AudioWriterTask> buffer = new LinkedList<>();

    /**
     * Constructor
     *
     * @param maxSize            max buffer size that will be kept from start of buffering
     */
    public FileRecordAudioBuffer(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Add audio packet to buffer
     */
    public void add(AudioWriterTask task) {
        // The check is strictly greater, so the buffer holds up to maxSize + 1 packets before the
        // oldest is dropped.
        if (this.buffer.size() > this.maxSize) {
            log.warn("Full buffer and no video packets, dropping packets");
            drop(1);
        }

        this.buffer.add(task);
    }

    /**
     * Drop specified number of audio packets from start of the buffer
     * @param numToDrop number of packets to drop
     */
    private void drop(int numToDrop) {
        while (numToDrop > 0) {
            this.buffer.poll();
            numToDrop--;
        }
    }

    /**
     * Get next audio packet from buffer if it is not later than time
     * @return packet or null
     */
    public AudioWriterTask next(long time) {
        // Only the head is inspected, so packets come out in insertion order, not timestamp order.
        final AudioWriterTask task = this.buffer.peek();
        if (task != null && task.getTimeInMS() <= time) {
            return this.buffer.poll();
        }
        return null;
    }

    /**
     * Remove all buffered packets before timestamp
     */
    public void removeAudioBeforeKframe(long timestamp) {
        // Drops audio earlier than the key frame so the recording starts aligned with decodable
        // video.
        this.buffer.removeIf(new Predicate<AudioWriterTask>() {
            @Override
            public boolean test(AudioWriterTask task) {
                return task.getTimeInMS() < timestamp;
            }
        });
    }

    /**
     * Clean buffer
     */
    public void clear() {
        this.buffer.clear();
    }
}
