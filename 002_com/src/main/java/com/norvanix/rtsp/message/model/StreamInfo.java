/*
 * One stream of a participant: a stream id and its TrackInfo list. The single-track constructor
 * wraps the track in a new one-element list. The list constructor and the setter keep the caller's
 * list itself, so later changes to that list show here.
 */
package com.norvanix.rtsp.message.model;

import java.util.ArrayList;
import java.util.List;

public class StreamInfo {

    private String streamId;
    private List<TrackInfo> tracks;

    public StreamInfo() {

    }

    public StreamInfo(String streamId, TrackInfo track) {
        this.streamId = streamId;
        this.tracks = new ArrayList<>(1);
        tracks.add(track);
    }

    public StreamInfo(String streamId, List<TrackInfo> tracks) {
        this.streamId = streamId;
        this.tracks = tracks;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public List<TrackInfo> getTracks() {
        return tracks;
    }

    public void setTracks(List<TrackInfo> tracks) {
        this.tracks = tracks;
    }

}
