/*
 * Video variant of AbstractTrack that sets the media type to VIDEO; TrackFactory.newTrack builds
 * it for VIDEO media, including every sub-track createGroupTrack places in a GroupTrack, and it
 * adds no state or behaviour.
 */
package com.norvanix.track.model;

import com.norvanix.routing.session.MediaType;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.util.List;
import java.util.Map;

public class VideoTrack extends AbstractTrack {
    public VideoTrack(String id, String mediaSessionId, String ssrc, String streamId,
                      String mid, String label, RtpSsrcInfo sendParams, RtpSsrcInfo receiveParams,
                      Map<Integer, HeaderExtensionType> codecs, List<String> attributes,
                      SdpDirection localState) {
        super(MediaType.VIDEO, id, mediaSessionId, ssrc, streamId, mid, label, sendParams,
                receiveParams, codecs, attributes, localState);
    }
}
