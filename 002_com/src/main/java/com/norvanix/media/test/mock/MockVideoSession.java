/*
 * Test video session that reuses VideoSession construction but always reports a newly built
 * default VideoCodec and a sendrecv SDP direction, whatever was negotiated.
 */
package com.norvanix.media.test.mock;

import com.norvanix.media.session.VideoSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.sdp.SdpDirection;

public class MockVideoSession extends VideoSession {

    public MockVideoSession(MediaSession mediaSession) throws Exception {
        // Defaults are a connection timeout of 0, not for forwarding, not legacy, and no codecs.
        this(mediaSession, 0, false, false, null);
    }

    public MockVideoSession(MediaSession mediaSession, int connectionTimeout, boolean forForwarding, boolean isLegacy, Codecs codecs) throws Exception {
        super(mediaSession, connectionTimeout, forForwarding, isLegacy, codecs, -1);
    }

    @Override
    public Codec getCurrentCodec() {
        return new VideoCodec();
    }

    @Override
    public SdpDirection getSdpState() {
        return SdpDirection.sendrecv;
    }
}
