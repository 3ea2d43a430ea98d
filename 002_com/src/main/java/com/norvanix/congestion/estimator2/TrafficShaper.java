package com.norvanix.congestion.estimator2;

import com.norvanix.congestion.estimator.BitrateEstimator;
import com.norvanix.ice.IStunSocket;
import com.norvanix.media.congestion.StreamSession;
import com.norvanix.participant.Endpoint;
import com.norvanix.rtp.HeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.header.extension.TransportWideCcExtension;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.packet.feedback.TransportFeedback;
import com.norvanix.rtp.util.Clock;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TWCC responder: keeps the arrival time of each incoming packet under its transport-wide
 * sequence number and sends them back to the media sender as transport-wide congestion control
 * feedback, over the socket of the stream, once per feedback interval. The sender estimates the
 * bandwidth from the feedback; this side makes no estimate, so its estimate stays 0.
 */
public class TrafficShaper implements BitrateEstimator {

    private static final Logger LOG = LoggerFactory.getLogger(TrafficShaper.class);

    /** Interval of the feedback in milliseconds. */
    static final long FEEDBACK_INTERVAL_MS = 100;

    private final StreamSession session;
    /** Arrival time in ms by transport-wide sequence number, unwrapped past 16 bits. */
    private final TreeMap<Long, Long> arrivals = new TreeMap<>();
    private long lastSequence = -1;
    private long mediaSsrc;
    private int feedbackCount;
    /**
     * The first feedback is due one interval after construction.
     */
    private long lastFeedbackTime = Clock.now();

    public TrafficShaper(StreamSession session) {
        this.session = session;
    }

    /**
     * Records a packet that came; packets without the transport-wide sequence number are left out.
     */
    public synchronized void enqueue(RtpPacket packet) {
        HeaderExtension extension = packet.getHeaderExtension(HeaderExtensionType.TRANSPORT_WIDE_CC);
        if (!(extension instanceof TransportWideCcExtension)) {
            return;
        }
        int sequence = ((TransportWideCcExtension) extension).sequenceNumber & 0xFFFF;
        // The 16-bit difference, read as signed, steps forward or back. For example, last 65535
        // and next 2 give 65538.
        lastSequence = lastSequence < 0 ? sequence : lastSequence + (short) (sequence - (lastSequence & 0xFFFF));
        // A repeated sequence number overwrites the earlier arrival time.
        arrivals.put(lastSequence, packet.getArrivalTimeMs() > 0 ? packet.getArrivalTimeMs() : Clock.now());
        mediaSsrc = packet.getSsrc();
        updateIfDue();
    }

    /**
     * Sends the feedback still due.
     */
    public synchronized void stop() {
        // Sends regardless of the interval and restarts it.
        sendFeedback();
    }

    @Override
    public void onIncomingPacket(RtpPacket packet) {
        enqueue(packet);
    }

    @Override
    public synchronized void updateIfDue() {
        if (getTimeUntilNextUpdate() <= 0) {
            sendFeedback();
        }
    }

    @Override
    public long getTimeUntilNextUpdate() {
        return lastFeedbackTime + FEEDBACK_INTERVAL_MS - Clock.now();
    }

    private void sendFeedback() {
        // The interval restarts even when nothing is sent, so empty intervals do not send on every
        // packet.
        lastFeedbackTime = Clock.now();
        if (arrivals.isEmpty()) {
            return;
        }
        long base = arrivals.firstKey();
        // The array spans first to last sequence, at most 0xFFFF entries. Entries beyond that are
        // dropped by the clear below, and gaps stay -1.
        long[] arrivalMs = new long[(int) Math.min(arrivals.lastKey() - base + 1, 0xFFFF)];
        Arrays.fill(arrivalMs, -1);
        for (Map.Entry<Long, Long> arrival : arrivals.entrySet()) {
            if (arrival.getKey() - base < arrivalMs.length) {
                arrivalMs[(int) (arrival.getKey() - base)] = arrival.getValue();
            }
        }
        // The batch is cleared before sending, so without a socket it is lost.
        arrivals.clear();
        // This side has no source of its own in the feedback, so the sender SSRC is 0.
        TransportFeedback feedback = TransportFeedback.create(0, mediaSsrc, feedbackCount++ & 0xFF, (int) base & 0xFFFF, arrivalMs);
        Endpoint stream = session.getStream();
        IStunSocket socket = stream != null ? stream.getSocket() : null;
        if (socket == null) {
            LOG.debug("No socket to send transport feedback of {}", session.getName());
            return;
        }
        socket.send(feedback, (InetSocketAddress) stream.getAddress());
    }

    @Override
    public synchronized void removeStream(long ssrc) {
        // Only the SSRC seen last clears the arrivals.
        if (ssrc == mediaSsrc) {
            arrivals.clear();
        }
    }

    @Override
    public long getTargetBitrate() {
        return 0;
    }

    @Override
    public long getEstimate() {
        return 0;
    }

    @Override
    public void onLossNotified(int loss) {
        // the sender sees the loss in the feedback itself
        LOG.debug("Loss {} of {}", loss, session.getName());
    }

    @Override
    public void onCapacityChanged(int capacity) {
        LOG.debug("Capacity {} of {}: the sender limits its own estimate", capacity, session.getName());
    }

    @Override
    public void setBitrateLimits(long minBitrate, long maxBitrate) {
        LOG.debug("Limits {}-{} of {}: the sender limits its own estimate", minBitrate, maxBitrate, session.getName());
    }

    @Override
    public void onRttUpdate(long rt, long time) {
        LOG.debug("Rtt {} of {}", rt, session.getName());
    }
}
