/*
 * Buffers copied video frames between the injected client's delivery and the injector's video
 * thread. saveFrame stores a clone attributed to the owner client in an unbounded queue. takeFrame
 * waits for the next frame in 500 ms steps and returns null once shutdown has been requested.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.sdk.client.MediaClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class CopyQueueInjectorFeeder implements InjectorVideoFeeder {

    private final static String LOGGER_NAME = "CopyQueueInjectorFeeder";
    private final AtomicBoolean shutdownRequested = new AtomicBoolean(false);
    private final MediaClient ownerClient;
    private final LinkedBlockingQueue<MediaFrame> bufferedFrames = new LinkedBlockingQueue<>();
    private final Logger log;

    public CopyQueueInjectorFeeder(MediaClient ownerClient) {
        this.ownerClient = ownerClient;
        this.log = ownerClient.getWCSClient().getLogger(LOGGER_NAME);
    }

    @Override
    public void saveFrame(MediaFrame mediaFrame) {
        MediaFrame frame = mediaFrame.clone();
        frame.setClient(ownerClient);
        // The queue has no capacity bound, so offer fails only at Integer.MAX_VALUE entries; a
        // failed offer drops the frame with a warning.
        if (!bufferedFrames.offer(frame)) {
            log.warn(
                    "Frames {}-{} was dropped in injector",
                    mediaFrame.getStartSeq(),
                    mediaFrame.getSeq()
            );
        }
    }

    @Override
    public MediaFrame takeFrame()  throws InterruptedException {
        MediaFrame frame = null;
        // Polling in 500 ms steps lets shutdown end a wait within about half a second; after
        // shutdown it returns null even if frames remain queued.
        while (frame == null && !shutdownRequested.get()) {
            frame = bufferedFrames.poll(500, TimeUnit.MILLISECONDS);
        }
        return frame;
    }

    @Override
    public void shutdown() {
        shutdownRequested.set(true);
    }
}
