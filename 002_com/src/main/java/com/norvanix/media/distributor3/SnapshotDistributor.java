/*
 * Turns decoded frames into Base64-encoded still images for waiting requesters. Listeners join
 * through addRequest, and frames arrive through process or, in async mode, through the queue that
 * run polls. While any request is pending, a frame is encoded through EncodeRetrier, and the one
 * resulting string is handed to every pending listener, which is then removed. Each frame
 * reference is released after handling. stop fails the listeners, releases queued frames and
 * closes the encoder.
 */
package com.norvanix.media.distributor3;

import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.TranscodingGroupParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

public class SnapshotDistributor extends Distributor {
    private final String snapshotName;

    /**
     * A concurrent set lets addRequest add listeners from other threads while the distributor
     * thread iterates and removes them, and the same listener added twice is held once.
     */
    private Set<SnapshotListener> pendingRequests = Collections.newSetFromMap(new ConcurrentHashMap<SnapshotListener, Boolean>());

    private FFEncoder encoder;
    private EncodeRetrier encodeRetrier;

    /**
     * Creates snapshot distributor
     *
     * @param distributorId - unique stream id for RTMP or UDP depending on output protocol
     * @param client
     * @param async         - true if transcoded will use distributor thread to process packets, false otherwise
     * @param params
     */
    public SnapshotDistributor(final String distributorId, final MediaClient client, final boolean async, final RtpVideoConfig params) {
        super(distributorId, async);

        snapshotName = "VideoDistributor-SNAPSHOT-" + distributorId;

        logger = client.getWCSClient().getLogger(snapshotName);
    }

    /**
     * Called only at the start of run, so the encoder and retrier exist only after the async
     * thread has started.
     */
    private void initEncoder() {
        EncoderConfig config = new EncoderConfig("PNG",
                new AVRational(1, 90000),
                0,
                0,
                true,
                true,
                true);
        this.encoder = FFCodecFactory.createEncoder(config);

        // The retrier re-encodes when the encoder returns an empty result.
        encodeRetrier = new EncodeRetrier(encoder);
    }

    /**
     * Reads and processes queued packets on notification
     *
     * @param o data to proccess
     */
    @Override
    public void process(Object o) {
        handleFrame(o);
    }

    private void handleFrame(Object o) {
        try {
            if (o instanceof DecoderResult) {
                DecoderResult frame = (DecoderResult) o;
                try {
                // With no pending request the frame is not encoded and is only released.
                if (hasConsumers()) {
                    // The frame is encoded once, and the same string goes to every listener.
                    String snapshot = Base64.encodeBase64String(encodeRetrier.encode(frame).data[0]);

                    Iterator<SnapshotListener> i = pendingRequests.iterator();
                    while (i.hasNext()) {
                        try {
                            i.next().fulfill(snapshot);
                        } catch (Exception e) {
                            logger.warn("Failed to distribute snapshot, error " + e.getMessage());
                        }

                        // A listener is removed even when fulfill throws, so each request gets one
                        // delivery attempt.
                        i.remove();
                    }
                }
                } finally {
                // The frame is released even if encoding throws.
                frame.decrementRef();
                }
            }
        } catch (Exception e) {
            // Objects that are not decoded frames are ignored, and any exception here is logged
            // rather than thrown.
            logger.error("Got exception in snapshot distributor!", e);
        }
    }

    @Override
    protected String getThreadName() {
        return snapshotName;
    }

    /**
     * Checks whether distributor must keep generating packets in case of server-side transcoding
     *
     * @return true if there are pending snapshot requests
     */
    @Override
    public boolean hasConsumers() {
        return !pendingRequests.isEmpty();
    }

    /**
     * Returns parameters of source subgroup
     *
     * @return provided parameters
     */
    @Override
    public TranscodingGroupParams getGroupParams() {
        // The group params carry no codec, size or subscribers.
        final TranscodingGroupParams groupParams = new TranscodingGroupParams(false);

        return groupParams;
    }

    /**
     * Starts packet generation in case of async transcoding
     */
    @Override
    public void run() {
        logger.info("Starting with queue size " + queue.size());
        initEncoder();
        while (running) {
            try {
                // The timed poll lets the loop recheck running after stop.
                Object h = queue.poll(queueMaxWaitingTime, TimeUnit.MILLISECONDS);

                if (h == null)
                    continue;

                handleFrame(h);
            } catch (InterruptedException e) {
                logger.warn("Interrupted");
            }
        }
        logger.info("Ended with queue size " + queue.size());
    }

    @Override
    public void stop() {
        try {
            super.stop();

            // Listeners are told of the stop but stay in the set.
            for (SnapshotListener l : pendingRequests) {
                l.fail("Distributor stopped", null);
            }

            if (queue.size() > 0) {
                if (logger.isDebugEnabled()) logger.debug("drain decoded picture queue, size " + queue.size());
                final List<Object> list = new ArrayList<>();
                queue.drainTo(list);
                // Queued items are cast to DecoderResult and released, since only frames are
                // expected in the queue.
                for (Object obj : list) {
                    ((DecoderResult) obj).decrementRef();
                }
            }
        } catch (Exception e) {
            logger.error("Got exception in stop video distributor!", e);
        } finally {
            // The encoder is still null if run never started, and is closed here even when the
            // steps above fail.
            if (encoder != null) {
                encoder.close();
            }
        }
    }

    public void addRequest(SnapshotListener listener) {
        // The request waits for the next frame handled while the distributor runs.
        pendingRequests.add(listener);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SnapshotDistributor{");
        sb.append("name='").append(snapshotName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
