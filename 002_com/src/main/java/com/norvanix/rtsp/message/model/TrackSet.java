/*
 * Groups the TrackDescriptors of one room under its room id. The set passed to the constructor or
 * setter is stored as given, so later changes to it by the caller show here.
 */
package com.norvanix.rtsp.message.model;

import java.util.Set;

public class TrackSet {

    private String roomId;
    private Set<TrackDescriptor> tracks;

    public TrackSet() {
    }

    public TrackSet(String roomId, Set<TrackDescriptor> tracks) {
        this.roomId = roomId;
        this.tracks = tracks;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public Set<TrackDescriptor> getTracks() {
        return tracks;
    }

    public void setTracks(Set<TrackDescriptor> tracks) {
        this.tracks = tracks;
    }

}
