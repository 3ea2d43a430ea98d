package com.norvanix.media.rtp;

/**
 * Base of the outgoing RTP streamers of a media stream session. A streamer may be fed by a media
 * generator; {@link #start()} tells it that it may start the generator, {@code stopped} is set
 * once the streamer is stopped and no packet is sent from then on.
 */
public abstract class PacketStreamer {

    /**
     * volatile, so a stop on one thread is seen by sending threads without taking a lock.
     */
    protected volatile boolean stopped = false;

    /**
     * Starts the generator that feeds this streamer, if its session uses one.
     */
    public void start() {
        // start() only forwards here, and each subclass decides whether a generator runs.
        onGeneratorReady();
    }

    /**
     * Called when the generator of this streamer may start.
     */
    public abstract void onGeneratorReady();
}
