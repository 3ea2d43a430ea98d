/*
 * Audio variant of AbstractTrack: the constructor passes every argument straight through and sets
 * the media type to AUDIO, which is what TrackFactory.newTrack builds for AUDIO media; it adds no
 * state or behaviour.
 */
package com.norvanix.track.model;

import com.norvanix.routing.session.MediaType;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.util.List;
import java.util.Map;

public class AudioTrack extends AbstractTrack {
    public AudioTrack(String id, String mediaSessionId, String ssrc, String streamId,
                      String mid, String label, RtpSsrcInfo sendParams, RtpSsrcInfo receiveParams,
                      Map<Integer, HeaderExtensionType> codecs, List<String> attributes,
                      SdpDirection localState) {
        super(MediaType.AUDIO, id, mediaSessionId, ssrc, streamId, mid, label, sendParams,
                receiveParams, codecs, attributes, localState);

    }
}
