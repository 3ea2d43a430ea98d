package com.norvanix.core.track.sdp;

import com.norvanix.sdp.datachannel.SdpMedia;

import java.util.List;

/**
 * A parsed SDP of a media session: its media sections in order, from which tracks are made.
 */
public interface SdpSession {

    /**
     * Media sections in SDP order.
     */
    List<SdpMedia> getMedia();

    String getMediaSessionId();
}
