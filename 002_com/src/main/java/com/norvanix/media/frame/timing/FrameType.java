/*
 * Video frame kinds with numeric codes; key frames are continuous with any decoding state.
 */
package com.norvanix.media.frame.timing;

public enum FrameType {
    videoFrameKey(3),
    videoFrameDelta(4),
    videoFrameDeltaB(5);
    private int value;
    private FrameType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
