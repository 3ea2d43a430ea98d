/*
 * Wraps a YUV frame with its source name; sync time is read from and written to the wrapped frame,
 * so the buffer's time shift on add changes the frame itself.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.sdk.media.YUVFrame;

public class VideoFrame implements TimedData<YUVFrame> {
    public YUVFrame frame;
    public String name;

    public VideoFrame(YUVFrame frame, String name) {
        this.frame = frame;
        this.name = name;
    }

    @Override
    public YUVFrame getData() {
        return frame;
    }

    @Override
    public void setSyncTime(long time) {
        frame.setSyncTime(time);
    }

    @Override
    public long getSyncTime() {
        return frame.getSyncTime();
    }

    @Override
    public String getName() {
        return name;
    }
}
