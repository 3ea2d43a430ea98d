/*
 * Track whose media type is fixed to APPLICATION; its constructor takes no format id and passes
 * null to AbstractTrack instead.
 */
package com.norvanix.sfu.track;

import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sfu.session.MediaType;

import java.util.List;
import java.util.Map;

public class ApplicationTrack extends AbstractTrack {
    public ApplicationTrack(String id, String sessionId, String label, String owner, String mid, String rid, MediaStreamInfo ssrc, MediaStreamInfo rtxSsrc, Map<Integer, HeaderExtensionType> payloadMap, List<String> rtcpFeedback, SdpDirection direction) {
        // Because of this, getFormatId returns null until setFormatId is called.
        super(MediaType.APPLICATION, id, sessionId, label, owner, mid, rid, ssrc, rtxSsrc, payloadMap, rtcpFeedback, direction, null);
    }
}
