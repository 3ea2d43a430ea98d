/*
 * Callback that receives frames emitted by the pacer, one call per frame.
 */
package com.norvanix.media.utils.pacing;

public interface FrameSink<T> {
    void accept(T frame);
}
