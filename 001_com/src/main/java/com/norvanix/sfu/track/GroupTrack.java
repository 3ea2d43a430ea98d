package com.norvanix.sfu.track;

import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sfu.session.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupTrack extends AbstractTrack {
    // child tracks keyed by rid, or by the SSRC they receive when they have no rid
    private Map<String, Track> childTracks = new HashMap<>();

    /**
     * Children are keyed by rid; children built per SSRC have no rid and are keyed by the SSRC
     * they receive, so each of them is kept.
     */
    public GroupTrack(String id, String sessionId, String label, String owner, String mid, String rid, MediaStreamInfo ssrc, MediaStreamInfo rtxSsrc, Map<Integer, HeaderExtensionType> payloadMap, List<String> rtcpFeedback, SdpDirection direction, List<Track> childTracks, String formatId) {
        super(MediaType.VIDEO, id, sessionId, label, owner, mid, rid, ssrc, rtxSsrc, payloadMap, rtcpFeedback, direction, formatId);
        for (Track t : childTracks) {
            this.childTracks.put(t.getRid() != null ? t.getRid() : String.valueOf(t.getRtxSsrc().getSsrc()), t);
        }
    }

    /**
     * Returns a fresh copy each time, so changes to the list do not affect the group.
     */
    @Override
    public List<Track> getChildren() {
        return new ArrayList<>(childTracks.values());
    }

    /**
     * The rids of the children; a child built per SSRC has none and adds nothing.
     */
    @Override
    public List<String> getChildIds() {
        List<String> rids = new ArrayList<>();
        for (Track t : childTracks.values()) {
            if (t.getRid() != null) {
                rids.add(t.getRid());
            }
        }
        return rids;
    }

    @Override
    public boolean isGroup() {
        return true;
    }
}
