/*
 * The contract for filters that turn one input frame into zero or more output frames.
 */
package com.norvanix.media.filter;

import com.norvanix.sdk.media.YUVFrame;

public interface FrameFilter {
    YUVFrame[] filter(YUVFrame inputFrame);

    void release();
}
