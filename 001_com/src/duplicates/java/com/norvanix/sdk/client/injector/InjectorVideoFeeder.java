/*
 * Contract for a frame source and sink whose shutdown and I-frame requests default to doing
 * nothing.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.media.rtp.depacketizer.MediaFrame;

public interface InjectorVideoFeeder {
    public abstract void saveFrame(MediaFrame mediaFrame);

    public abstract MediaFrame takeFrame() throws InterruptedException;

    default void shutdown(){};

    default void requestIFrame() {};
}
