/*
 * Adapts a decoded YUV frame to MixFrame by delegating the sync time to the wrapped frame, so when
 * a stream rebases the time, the YUV frame itself changes.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.sdk.media.YUVFrame;

public class VideoFrame implements MixFrame<YUVFrame> {
    public YUVFrame frame;
    public String streamId;

    public VideoFrame(YUVFrame frame, String streamId) {
        this.frame = frame;
        this.streamId = streamId;
    }

    @Override
    public YUVFrame getData() {
        return frame;
    }

    @Override
    public void setSyncTime(long syncTime) {
        frame.setSyncTime(syncTime);
    }

    @Override
    public long getSyncTime() {
        return frame.getSyncTime();
    }

    @Override
    public String getStreamId() {
        return streamId;
    }
}
