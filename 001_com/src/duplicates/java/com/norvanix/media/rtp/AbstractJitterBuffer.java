package com.norvanix.media.rtp;

import com.norvanix.protocol.rtp.RtpPacket;
import com.norvanix.sdk.setting.Settings;

import java.util.LinkedList;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jitter buffer that delivers queued packets to a sink asynchronously at a fixed pace
 */
public abstract class AbstractJitterBuffer extends Thread {

    private static Logger LOG = LoggerFactory.getLogger("_com.norvanix.media.rtp.AbstractJitterBuffer");
    protected static final long NO_DELAY_NANOS = 0L;
    protected static final long NANOS_PER_MILLI = 1000000L;

    /**
     * Interval between frames
     */
    protected long frameIntervalMs = 20;

    /**
     * Flag to signal completion
     */
    protected volatile boolean stopped = false;

    /**
     * Packet sink to deliver packets to
     */
    protected PacketSink sink;

    /**
     * Received packets to process
     */
    protected LinkedList<RtpPacket> packets;

    /**
     * True if the sink is a buffered packet sink
     */
    protected boolean sinkIsBuffered;

    protected long timingShiftMs;

    /**
     * Limits packet queue size
     */
    protected QueueLimiter limiter;

    /**
     * Lock for wait / notify mechanism
     */
    protected Object notifyLock = new Object();

    /**
     * Constructs new jitter buffer object with given packet sink
     * @param sink packet sink to deliver packets to
     */
    public AbstractJitterBuffer(PacketSink sink) {
        this.sink = sink;
        // Thread.MAX_PRIORITY, so that pacing is less affected by scheduling delay.
        this.setPriority(10);
        sinkIsBuffered = sink instanceof BufferedPacketSink;
        try {
            // If the setting is unparsable or missing, the shift falls back to 0 ms.
            timingShiftMs = Long.parseLong(Settings.TIMING_SHIFT.getValue());
            LOG.info("Jitter Buffer timing_shift: " + timingShiftMs);
        } catch (Exception e) {
            timingShiftMs = 0;
        }
        limiter = new QueueLimiter();
        packets = new LinkedList<RtpPacket>();
    }

    /**
     * Enqueue packet for delivery
     * @param packet a packet to enqueue
     */
    public void enqueue(RtpPacket packet) {
        synchronized (packets) {
            // The packet is queued only when the limiter accepts the current size. When
            // the queue is over the limit, the new packet is dropped.
            if (limiter.accepts(packets.size())) {
                packets.add(packet);
            }
        }
        // Wakes the delivery thread if it is waiting on an empty queue. This happens even when the
        // packet was dropped.
        synchronized (notifyLock) {
            notifyLock.notifyAll();
        }

    }

    public void shutdown() {
        this.stopped = true;
        if (LOG.isDebugEnabled()) {
            LOG.info("Stop " + getName());
            LOG.info(getName() + "\n" + limiter.describe());
        }
        // Interrupting breaks a wait or park. The loop then exits on the stopped flag.
        this.interrupt();
    }

    @Override
    public void run() {
        if (LOG.isDebugEnabled()) LOG.info("Running " + getName());
        // Absolute schedule: every delivered packet advances the deadline by one frame interval,
        // so lateness does not accumulate.
        long absTime = System.nanoTime();
        while (!stopped) {
            absTime = absTime + NANOS_PER_MILLI * frameIntervalMs;
            RtpPacket packet;
            synchronized (packets) {
                packet = packets.poll();
            }
            if (packet != null) {
                sink.accept(packet);
            } else {
                // After an idle wait, the schedule restarts from now, so a backlog arriving after
                // silence is not burst out.
                absTime = System.nanoTime();
                synchronized (notifyLock) {
                    try {
                        boolean empty;
                        synchronized (packets) {
                            empty = packets.isEmpty();
                        }
                        if (empty) {
                            notifyLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }
            // Delivery runs timingShiftMs earlier than the schedule. If the deadline has already
            // passed, the next packet is sent at once.
            long parkTime = absTime - System.nanoTime() - timingShiftMs * NANOS_PER_MILLI;
            if (parkTime > NO_DELAY_NANOS) {
                LockSupport.parkNanos(parkTime);
            }
        }
    }

}
