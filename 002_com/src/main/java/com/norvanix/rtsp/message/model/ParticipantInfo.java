/*
 * Describes one participant's streams for a track-quality report: a participant id and a list of
 * StreamInfo, each holding TrackInfo entries with an id and an active flag. addStream builds one
 * StreamInfo from a Track and a RouteSnapshot, turning each route into a TrackInfo named after
 * that route.
 */
package com.norvanix.rtsp.message.model;

import com.norvanix.routing.table.RouteSnapshot;
import com.norvanix.routing.table.RouteView;
import com.norvanix.track.model.Track;

import java.util.ArrayList;
import java.util.List;

public class ParticipantInfo {

    private String participantId;
    private List<StreamInfo> streams;

    public ParticipantInfo() {

    }

    public ParticipantInfo(String participantId, StreamInfo stream) {
        this.participantId = participantId;
        this.streams = new ArrayList<>(1);
        streams.add(stream);
    }

    public ParticipantInfo(String participantId, List<StreamInfo> streams) {
        this.participantId = participantId;
        // The caller's list is stored as given, so changes made to it later show here.
        this.streams = streams;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public List<StreamInfo> getStreams() {
        return streams;
    }

    public void setStreams(List<StreamInfo> streams) {
        this.streams = streams;
    }

    public void addStream(Track track, RouteSnapshot snapshot) {
        // A null track, a null snapshot or a snapshot without routes adds nothing and leaves
        // streams as it was.
        if (track == null || snapshot == null) {
            return;
        }
        if (snapshot.getRoutes() == null || snapshot.getRoutes().isEmpty()) {
            return;
        }
        // Created on first use, because the no-argument constructor leaves streams null.
        if (streams == null) {
            streams = new ArrayList<>();
        }
        StreamInfo stream = new StreamInfo();
        stream.setStreamId(track.getMid());
        List<TrackInfo> trackInfos = new ArrayList<>(snapshot.getRoutes().size());
        // For example, on a track with mid "0", routes "low" (inactive) and "high" (active) add a
        // stream "0" holding [low:false, high:true], in route order.
        for (RouteView route : snapshot.getRoutes()) {
            trackInfos.add(new TrackInfo(route.getName(), route.isActive()));
        }
        stream.setTracks(trackInfos);
        streams.add(stream);
    }
}
