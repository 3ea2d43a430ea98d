/*
 * Exercises the paced RTP sender by enqueuing random-size packets at stepped target rates for set
 * durations, then waits a second and stops the pacer. The test itself acts as the pacer's output:
 * each sent RTP, feedback or compound packet is recorded in a bitrate window, and the measured
 * rate is logged at most every 50 ms.
 */
package com.norvanix.webrtc.bwe.test;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpFeedback;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.rtcp.PacedRtpSender;
import com.norvanix.rtcp.PacketFeedbackListener;
import com.google.common.util.concurrent.RateLimiter;

import java.util.Random;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacedSenderTest implements PacketFeedbackListener {

    private static final Logger log = LoggerFactory.getLogger("RtpPacedSenderTest");

    private final BitrateWindow rateStats = new BitrateWindow();
    /**
     * Permits are bits, so this starts at 200 kbps.
     */
    private final RateLimiter rateLimiter = RateLimiter.create(200_000);
    private final PacedRtpSender pacer = new PacedRtpSender(this, log);

    private int packetSeq = 0;
    private final Random random = new Random();
    long lastLogMs = -1;

    @Test
    public void testPacedSending() {
        pacer.start();
        // Phases of rate in bits per second and duration in ms: a short 1 Mbps burst between 200
        // kbps stretches, then 400 and 600 kbps.
        sendFor(200_000, 500);
        sendFor(1_000_000, 30);
        sendFor(200_000, 500);
        sendFor(400_000, 2_000);
        sendFor(600_000, 1_000);

        // Wait
        try {
            Thread.sleep(1_000);
        } catch (InterruptedException e) {
            log.error("Interrupted", e);
        }

        pacer.stopSender();
    }

    private void sendFor(int bitrate, long duration) {
        long start = System.currentTimeMillis();
        rateLimiter.setRate(bitrate);
        // Busy-loops until the duration elapses; each packet first blocks on the limiter.
        while (System.currentTimeMillis() - start < duration) {
            sendPacket();
        }
    }

    private void sendPacket() {
        try {
            RtpPacket packet = new RtpPacket();
            // Sequence numbers wrap at 16 bits; the timestamp takes the counter after it has been
            // incremented.
            packet.setSequenceNumber(packetSeq++ & 0xFFFF);
            packet.setSsrc(1L);
            packet.setTimestamp((long) packetSeq);
            // Payload of 0 to 1399 bytes.
            packet.setPayload(new byte[random.nextInt(1400)]);
            // Acquires one permit per bit of the whole packet.
            rateLimiter.acquire(packet.getLength() * 8);
            pacer.enqueueRtp(packet);
            // The 2 ms pause also caps the pace near 500 packets per second.
            Thread.sleep(2);
        } catch (Throwable e) {
            // Any failure is logged without its exception and sending continues.
            log.error("Failed to send packet");
        }
    }

    @Override
    public void sendRtp(RtpPacket packet) {
        long now = System.currentTimeMillis();
        rateStats.record(packet.getLength(), now);
        // Logs the rate on the first packet and then at most every 50 ms.
        if (now - lastLogMs >= 50 || lastLogMs == -1) {
            log.info("Rate:" + rateStats.getRate(now));
            lastLogMs = now;
        }
    }

    @Override
    public void sendRtcpFeedback(RtcpFeedback packet) {
        rateStats.record(packet.getSize(), System.currentTimeMillis());
    }

    @Override
    public void sendCompound(RtcpCompound compound) {
        rateStats.record(compound.getLength(), System.currentTimeMillis());
    }
}
