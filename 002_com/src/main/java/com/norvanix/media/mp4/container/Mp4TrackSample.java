/*
 * One sample's payload, its size in bytes, and a release hook.
 */
package com.norvanix.media.mp4.container;

import java.nio.ByteBuffer;

public interface Mp4TrackSample {
    ByteBuffer getByteBuffer();

    long getSize();

    void release();
}
