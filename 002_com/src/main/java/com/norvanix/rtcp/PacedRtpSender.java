/*
 * Paces outgoing RTP packets, RTCP feedback and RTCP compounds through one bounded queue that its
 * own thread drains in arrival order. When pacing is off, each enqueue call sends straight to the
 * PacketFeedbackListener on the caller's thread instead. For each polled packet, run blocks on a
 * Guava RateLimiter for the packet's size in bits, then sends it. After each poll, adjustRate
 * moves the limiter's rate toward the rate measured at enqueue time, at most once per configured
 * interval. stopSender ends the loop.
 */
package com.norvanix.rtcp;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpFeedback;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.media.stats.RateWindow;
import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class PacedRtpSender extends Thread {

    protected final boolean pacingEnabled = Settings.RTP_PACED_SENDER.getValue();
    protected final int queueSize = Settings.RTP_PACED_SENDER_QUEUE_SIZE.getValue();
    protected final int initialRate = Settings.RTP_PACED_SENDER_INITIAL_RATE.getValue();
    protected final double kUp = Settings.RTP_PACED_SENDER_K_UP.getValue();
    protected final double kDown = Settings.RTP_PACED_SENDER_K_DOWN.getValue();
    protected final double kDeviation = Settings.RTP_PACED_SENDER_K_DEVIATION.getValue();
    protected final int increaseIntervalMs = Settings.RTP_PACED_SENDER_INCREASE_INTERVAL.getValue();

    protected final BlockingQueue<Object> packetQueue;
    protected final RateWindow pacingStats = new RateWindow(200, 8000);


    protected final PacketFeedbackListener sender;
    protected volatile boolean running = true;
    /**
     * Starts at initialRate permits per second, and one permit is one bit, because run acquires
     * size * 8 for each packet.
     */
    private final RateLimiter rateLimiter = RateLimiter.create(initialRate);
    private final Logger log;
    /**
     * Updated only when adjustRate actually changes the rate, so once the interval has passed the
     * check repeats after every packet until a change is made.
     */
    private long lastAdjustTime = System.currentTimeMillis();

    public PacedRtpSender(PacketFeedbackListener sender, Logger log) {
        packetQueue = new ArrayBlockingQueue(queueSize);
        this.sender = sender;
        this.log = log;
    }

    public void enqueueRtp(RtpPacket packet) {
        if (pacingEnabled) {
            // offer does not block: when the queue already holds queueSize items it returns false
            // and this packet is not queued.
            packetQueue.offer(packet);
            pacingStats.record(packet.getSize(), System.currentTimeMillis());
        } else {
            sender.sendRtp(packet);
        }
    }

    public void enqueueRtcp(RtcpFeedback feedback) {
        if (pacingEnabled) {
            packetQueue.offer(feedback);
            pacingStats.record(feedback.getSize(), System.currentTimeMillis());
        } else {
            sender.sendRtcpFeedback(feedback);
        }
    }

    public void enqueueCompound(RtcpCompound compound) {
        if (pacingEnabled) {
            packetQueue.offer(compound);
            pacingStats.record(compound.getSize(), System.currentTimeMillis());
        }  else {
            sender.sendCompound(compound);
        }
    }

    /**
     * Changes the limit only when it differs from the measured rate by more than kDeviation times
     * the limit. The step is the gap capped at kUp (or kDown) times the limit, then multiplied by
     * the same factor. Example with kDeviation 0.1 and kUp 0.5: limit 1,000,000 and rate 1,300,000
     * give a gap of -300,000; min(300,000, 500,000) * 0.5 = 150,000, so the new limit is
     * 1,150,000.
     */
    private void adjustRate() {
        if (System.currentTimeMillis() - lastAdjustTime < increaseIntervalMs) {
            return;
        }
        long sendingBitRate = pacingStats.getRate(System.currentTimeMillis());
        double limitBps = rateLimiter.getRate();
        double dispersion = limitBps - sendingBitRate;
        if (Math.abs(dispersion) > kDeviation * limitBps) {
            if (dispersion < 0) {
                dispersion = Math.min(Math.abs(dispersion), limitBps * kUp) * kUp;
                rateLimiter.setRate(limitBps + dispersion);
            } else {
                dispersion = Math.min(Math.abs(dispersion), limitBps * kDown) * kDown;
                rateLimiter.setRate(limitBps - dispersion);
            }
            lastAdjustTime = System.currentTimeMillis();
        }
        log.info("Throttle " + rateLimiter.getRate() + " rate " + sendingBitRate);
    }

    @Override
    public void run() {
        while (running) {
            // Drains everything queued before the 10 ms sleep below, so an idle sender wakes every
            // 10 ms to check the queue.
            while (!packetQueue.isEmpty()) {
                try {
                    Object packet = packetQueue.poll(30, TimeUnit.MILLISECONDS);
                    if (packet != null) {
                        if (packet instanceof RtpPacket) {
                            RtpPacket rtpPacket = (RtpPacket) packet;
                            // Blocks this thread until the limiter grants one permit per bit of
                            // the packet, which is what spaces the sends apart.
                            rateLimiter.acquire(rtpPacket.getSize() * 8);
                            sender.sendRtp(rtpPacket);
                        } else if (packet instanceof RtcpFeedback) {
                            RtcpFeedback rtcpPacket = (RtcpFeedback) packet;
                            rateLimiter.acquire(rtcpPacket.getSize() * 8);
                            sender.sendRtcpFeedback(rtcpPacket);
                        } else if (packet instanceof RtcpCompound) {
                            RtcpCompound rtcpPacket = (RtcpCompound)packet;
                            rateLimiter.acquire(rtcpPacket.getSize() * 8);
                            sender.sendCompound(rtcpPacket);
                        }
                    }
                    adjustRate();
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop carries on; only stopSender ends it.
                    log.error("Interrupted", e);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
               log.error("Interrupted", e);
            }
        }
    }

    /**
     * running is volatile, so the run thread sees this write and exits after its current drain and
     * sleep.
     */
    public void stopSender() {
        running = false;
    }
}
