/*
 * Video feeder that discards every saved frame and cannot return one: takeFrame always throws
 * NotImplementedException.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.media.depacketizer.AbstractDepacketizer;

import org.apache.commons.lang.NotImplementedException;

public class SinkVideoFeeder implements InjectorVideoFeeder {
    @Override
    public void saveFrame(AbstractDepacketizer depacketizer) {
    }

    @Override
    public AbstractDepacketizer takeFrame() throws InterruptedException {
        // Since saveFrame keeps nothing, there is never a frame to hand back, so any caller of
        // takeFrame gets this exception.
        throw new NotImplementedException();
    }
}
