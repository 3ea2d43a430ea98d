package com.norvanix.media.rtp.packetizer;

import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.sdk.client.MediaClient;

/**
 * Makes the packetizer for the frames of a client's stream.
 */
public final class PacketizerFactory {

    private PacketizerFactory() {
    }

    /**
     * @param client the client whose stream is packetized
     * @param frame  a frame of the kind the stream carries; video frames are H.264
     */
    public static VideoPacketizer create(MediaClient client, RtpVideoFrame frame) {
        // Each call returns a new packetizer; the arguments do not change which kind.
        return new VideoPacketizer();
    }
}
