/*
 * Buffers video frames between the caller of saveFrame and the injector's video thread, which
 * calls takeFrame. Each frame is cloned and initialized with the owner client before it is queued.
 * takeFrame polls in 500 ms slices until a frame arrives or shutdown is requested; after shutdown
 * it may return null.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.sdk.client.MediaClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class CopyQueueInjectorFeeder implements InjectorVideoFeeder {
    private static final String LOGGER_NAME = "CopyQueueInjectorFeeder";
    private final Logger log;
    private final MediaClient ownerClient;
    private final AtomicBoolean shutdownRequested = new AtomicBoolean(false);

    private final LinkedBlockingQueue<AbstractDepacketizer> bufferedFrames;

    public CopyQueueInjectorFeeder(MediaClient mediaClient) {
        this.bufferedFrames = new LinkedBlockingQueue<>();
        ownerClient = mediaClient;
        this.log = ownerClient.getWCSClient().getLogger(LOGGER_NAME);
    }

    @Override
    public void saveFrame(AbstractDepacketizer frame) {
        AbstractDepacketizer clone = frame.clone();
        clone.init(ownerClient);
        // The queue has no explicit capacity, so offer fails only once Integer.MAX_VALUE frames
        // are waiting.
        boolean offerSuccess = bufferedFrames.offer(clone);

        if (!offerSuccess) {
            log.warn("Frames " + frame.getTrailerSize() + "-" + frame.getHeaderSize() + " was dropped in injector");
        }
    }

    @Override
    public AbstractDepacketizer takeFrame() throws InterruptedException {
        AbstractDepacketizer polled = null;
        while (polled == null && !shutdownRequested.get()) {
            // The timed poll lets the loop notice shutdown within 500 ms instead of blocking
            // forever on an empty queue.
            polled = bufferedFrames.poll(500, TimeUnit.MILLISECONDS);
        }
        return polled;
    }

    @Override
    public void shutdown() {
        shutdownRequested.set(true);
    }
}
