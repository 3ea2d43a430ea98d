package com.norvanix.congestion.estimator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.bwe.remote.control.RateControl;
import com.norvanix.bwe.remote.control.RemoteBitrateEstimator;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.webrtc.rtcp.congestion.EstimateListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The delay based estimate follows the queuing delay of the path: a steady path lets it grow, a
 * growing queue cuts it below the incoming rate.
 */
public class DelayControllerTest {

    private final List<Long> estimates = new ArrayList<>();
    private final DelayController controller = new DelayController((EstimateListener) estimates::add, LoggerFactory.getLogger("test"));

    /**
     * Sends {@code frames} frames of 30 fps, three 1000 byte packets each, the queue growing by
     * {@code queueGrowthMs} a frame.
     */
    private long send(long startMs, int frames, int queueGrowthMs, long[] queue) {
        long t = startMs;
        for (int i = 0; i < frames; i++, t += 33) {
            queue[0] += queueGrowthMs;
            for (int p = 0; p < 3; p++) {
                RtpPacket packet = RtpPacket.create(1);
                packet.setPayload(new byte[1000]);
                packet.setTimestamp(t * 90);
                packet.setArrivalTime(t + queue[0] + p);
                controller.onPacket(packet);
            }
        }
        return t;
    }

    @Test
    public void growingQueueLowersTheEstimate() {
        long[] queue = {0};
        long t = send(1000, 150, 0, queue);
        long steady = controller.getEstimate();
        assertTrue(steady > 0);
        send(t, 60, 8, queue);
        assertTrue(controller.getEstimate() < steady);
        assertTrue(!estimates.isEmpty() && estimates.get(estimates.size() - 1) < steady);
    }

    @Test
    public void sustainedOveruseLowersTheEstimateEachRoundTrip() {
        long[] queue = {0};
        long t = send(1000, 150, 0, queue);
        long steady = controller.getEstimate();
        // 1.5 s of a growing queue spans several round trips of 200 ms
        send(t, 45, 8, queue);
        assertTrue(estimates.toString(), estimates.size() >= 2 && estimates.get(1) < estimates.get(0) && estimates.get(0) < steady);
    }

    /** Limits of zero keep the configured ones: the receiver estimate keeps its target. */
    @Test
    public void zeroLimitsKeepTheReceiverTarget() throws Exception {
        RemoteBitrateEstimator estimator = new RemoteBitrateEstimator(new MockMediaClient("rbe"), null);
        Field field = RemoteBitrateEstimator.class.getDeclaredField("rateControl");
        field.setAccessible(true);
        RateControl rateControl = (RateControl) field.get(estimator);
        long target = rateControl.getTargetBitrate();
        estimator.setBitrateLimits(0, 0);
        assertEquals(target, rateControl.getTargetBitrate());
    }
}
