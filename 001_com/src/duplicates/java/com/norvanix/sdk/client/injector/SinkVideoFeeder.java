/*
 * A write-only feeder: saveFrame() silently discards every frame, and takeFrame() always throws
 * NotImplementedException, so nothing can be read back.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.media.rtp.depacketizer.MediaFrame;

import org.apache.commons.lang.NotImplementedException;

public class SinkVideoFeeder implements InjectorVideoFeeder {

    @Override
    public void saveFrame(MediaFrame mediaFrame) {
        //DROP
    }

    @Override
    public MediaFrame takeFrame() throws InterruptedException {
        throw new NotImplementedException();
    }
}
