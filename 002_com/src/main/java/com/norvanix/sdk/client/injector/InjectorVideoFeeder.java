/*
 * Holds depacketized video frames between saveFrame and takeFrame; shutdown does nothing unless an
 * implementation overrides it.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.media.depacketizer.AbstractDepacketizer;

public interface InjectorVideoFeeder {
    void saveFrame(AbstractDepacketizer depacketizer);
    AbstractDepacketizer takeFrame() throws InterruptedException;
    default void shutdown() { };
}
