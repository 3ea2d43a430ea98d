/*
 * Pairs the media session that receives RTP with the handler that receives RTCP, as stored in the
 * socket's lookup maps.
 */
package com.norvanix.ice.stun2;

import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.media.session.api.MediaSession;

public class SinkBinding {
    final MediaSession dataSink;
    final MediaDataHandler rtcpHandler;

    public SinkBinding(MediaSession sink, MediaDataHandler cb) {
        this.dataSink = sink;
        this.rtcpHandler = cb;
    }
}
