package com.norvanix.track.model;

import com.norvanix.routing.session.MediaType;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Composite VIDEO track; sub-tracks are stored by label, or by the SSRC they receive when they
 * have none.
 */
public class GroupTrack extends AbstractTrack {

    private Map<String, Track> subTracks;

    public GroupTrack(String id, String mediaSessionId, String ssrc, String streamId,
                      String mid, String label, RtpSsrcInfo sendParams, RtpSsrcInfo receiveParams,
                      Map<Integer, HeaderExtensionType> codecs, List<String> attributes,
                      SdpDirection localState, List<Track> subTracks) {
        super(MediaType.VIDEO, id, mediaSessionId, ssrc, streamId, mid, label, sendParams,
                receiveParams, codecs, attributes, localState);
        // Sub-tracks are keyed by label; the sub-tracks of SSRC-only groups have no label and are
        // keyed by the SSRC they receive, so each of them is kept.
        this.subTracks = new HashMap<>();
        for (Track subTrack : subTracks) {
            this.subTracks.put(subTrack.getLabel() != null ? subTrack.getLabel() : String.valueOf(subTrack.getReceiveParams().getSsrc()), subTrack);
        }
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public List<Track> getSubTracks() {
        // Returns a new list in map order, not in input order.
        return new ArrayList<>(subTracks.values());
    }

    /**
     * The labels of the sub-tracks; a sub-track of an SSRC-only group has none and adds nothing.
     */
    @Override
    public List<String> getSubTrackIds() {
        List<String> labels = new ArrayList<>();
        for (Track subTrack : subTracks.values()) {
            if (subTrack.getLabel() != null) {
                labels.add(subTrack.getLabel());
            }
        }
        return labels;
    }
}
