package com.norvanix.media.rtp.frame.payload.video;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.sdk.client.MediaClient;

/**
 * A video frame carried over RTP. A frame made for a client is the pattern from which a
 * packetizer or RTP session makes its frames for that client.
 */
public class RtpVideoFrame extends MediaFrame {

    private MediaClient client;

    public RtpVideoFrame() {
    }

    public RtpVideoFrame(MediaClient client) {
        this.client = client;
    }

    public RtpVideoFrame(byte[] data, long pts, long dts, FrameType frameType) {
        super(data, pts, dts, frameType);
    }

    public MediaClient getClient() {
        return client;
    }

    @Override
    public RtpVideoFrame clone() {
        // The cast holds because Object.clone keeps the runtime class; the copy shares the same
        // client.
        return (RtpVideoFrame) super.clone();
    }
}
