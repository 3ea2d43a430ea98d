package com.norvanix.media.distributor3;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.TranscodingGroupParams;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for a single stream. In async mode a worker thread consumes a bounded queue; in sync
 * mode each enqueue is processed on the caller's thread.
 */
public abstract class Distributor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger("Distributor");
    /**
     * The queue capacity is read once per class load and shared by every distributor.
     */
    protected static final int queueSize = Settings.STREAMING_DISTRIBUTOR_QUEUE_SIZE.getValue();

    protected final Object lock = new Object();

    protected final BlockingQueue<Object> queue;
    protected final String distributorId;
    protected Logger logger;
    protected volatile boolean running = false;
    protected boolean async;

    protected int queueLogThreshold = Settings.STREAMING_DISTRIBUTOR_QUEUE_SIZE_LOG_THRESHOLD.getValue();
    protected static final int queueMaxWaitingTime = Settings.STREAMING_DISTRIBUTOR_QUEUE_MAX_WAITING_TIME.getValue();

    private final double queueDumpThreshold = Settings.STREAMING_DISTRIBUTOR_QUEUE_SIZE_DUMP_THRESHOLD.getValue();

    /**
     * Creates distributor
     *
     * @param id    stream id
     * @param async true if distributor must generate packet in a separate thread, false otherwise
     */
    Distributor(final String id, final boolean async) {
        this.distributorId = id;
        this.async = async;
        // The fixed capacity makes offer fail when the queue is full instead of blocking the
        // producer.
        queue = new ArrayBlockingQueue<>(queueSize);
    }

    /**
     * Stops distributor thread and cleans up packet queue
     */
    public void stop() {
        logger.info("STOP DISTRIBUTOR");
        // This only clears the flag. The worker exits after its current poll times out, and
        // subclasses drain the queue themselves.
        running = false;
    }

    /**
     * Starts distributor thread in case of async transcoding.
     * Returns false if distributor is already started
     */
    public boolean start() {
        // The lock makes the check and the set one step, so two concurrent start calls cannot
        // launch two threads.
        synchronized (lock) {
            if (!running) {
                running = true;
                if (async) {
                    Thread thread = new Thread(this);
                    thread.setName(getThreadName());
                    thread.start();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    public String getDistributorId() {
        return distributorId;
    }

    /**
     * Queues data to stream
     * If distributor works in asynchronous mode data is processed in
     * separate thread, otherwise it's processed immediately
     *
     * @param o data to queue
     */

    public void enqueue(Object o) {
        int queueSize = queue.size();
        if (log.isDebugEnabled() && queueSize >= queueLogThreshold) {
            log.debug(distributorId + " add data, queue size " + queueSize);
        }
        // For example, with capacity 100 and a threshold of 0.8, a dump is requested once 81 items
        // are queued.
        if(isOverDumpThreshold(queueSize, Distributor.queueSize)) {
            DistributorDumpThrottle.triggerDump();
        }
        if (async) {
            // After a stop, frames are released rather than queued, so their references are not
            // leaked.
            if (!running) {
                // release frame
                if (o instanceof DecoderResult)
                    ((DecoderResult) o).decrementRef();
                return;
            }
            // When the queue is full the new item is dropped. Only DecoderResult references are
            // released; other types are discarded as they are.
            if (!queue.offer(o)) {
                if (o instanceof DecoderResult) {
                    // queue is full, release frame
                    ((DecoderResult) o).decrementRef();
                }
            }
        } else
            process(o);
    }

    /**
     * Read and process queued data on notification
     *
     * @param o data to process
     */
    public abstract void process(Object o);

    protected abstract String getThreadName();

    /**
     * Checks whether distributor must keep generating packets in case of server-side transcoding
     *
     * @return true if target has connected subscribers
     */
    public abstract boolean hasConsumers();

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns parameters of source subgroup
     *
     * @return provided parameters
     */
    public abstract TranscodingGroupParams getGroupParams();

    public int getQueueLength() {
        return queue.size();
    }

    private boolean isOverDumpThreshold(int queueSize, int capacity) {
        // Computed as a double, so integer division does not truncate the ratio to 0.
        double utilization = (double) queueSize / capacity;
        return utilization > queueDumpThreshold;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Distributor{");
        sb.append("id='").append(distributorId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
