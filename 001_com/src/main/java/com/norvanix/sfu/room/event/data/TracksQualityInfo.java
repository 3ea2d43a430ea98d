/*
 * Collects per-track quality entries for one nickname, either passed in whole or built one track
 * at a time from routing snapshots by addTrackQualityInfo.
 */
package com.norvanix.sfu.room.event.data;

import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.routing.RoutingSnapshot;
import com.norvanix.sfu.routing.RouteTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks quality info data structure
 */
public class TracksQualityInfo {
    private String nickName;
    private List<TrackQualityInfo> tracks;

    public TracksQualityInfo(){}

    /**
     * Wraps the single entry in a new one-element list. The list constructor below stores the
     * caller's list itself, so addTrackQualityInfo then appends to that list.
     */
    public TracksQualityInfo(String nickName, TrackQualityInfo tracks) {
        this.nickName = nickName;
        this.tracks = new ArrayList<>(1);
        this.tracks.add(tracks);
    }

    public TracksQualityInfo(String nickName, List<TrackQualityInfo> tracks) {
        this.nickName = nickName;
        this.tracks = tracks;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public List<TrackQualityInfo> getTracks() {
        return tracks;
    }

    public void setTracks(List<TrackQualityInfo> tracks) {
        this.tracks = tracks;
    }

    /**
     * Adds nothing when the track or snapshot is null or the snapshot has no targets. Otherwise it
     * creates the list if absent and appends one entry holding the track's mid and one quality
     * state per target, in the order the targets iterate. For example, targets a (active) and b
     * (inactive) give the states (a, true) and (b, false).
     */
    public void addTrackQualityInfo(Track track, RoutingSnapshot snapshot) {
        if (track == null || snapshot == null) {
            return;
        }
        if (snapshot.getTargets() == null || snapshot.getTargets().isEmpty()) {
            return;
        }
        if (tracks == null) {
            tracks = new ArrayList<>();
        }
        TrackQualityInfo trackQualityInfo = new TrackQualityInfo();
        trackQualityInfo.setMid(track.getMid());
        List<TrackQualityStateInfo> qualityStateInfo = new ArrayList<>(snapshot.getTargets().size());
        for (RouteTarget target : snapshot.getTargets()) {
            qualityStateInfo.add(new TrackQualityStateInfo(target.getId(), target.isActive()));
        }
        trackQualityInfo.setQuality(qualityStateInfo);
        tracks.add(trackQualityInfo);
    }
}
