/*
 * Event message of type REMOVE_TRACKS carrying the tracks of one room as a TrackSet. Each Track is
 * mapped like in AddTracksMessage: its id becomes the trackId, its type name the streamId and its
 * mid the state, with media type "UNKNOWN".
 */
package com.norvanix.rtsp.message;

import com.norvanix.rtsp.message.model.TrackDescriptor;
import com.norvanix.rtsp.message.model.TrackSet;
import com.norvanix.track.model.Track;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoveTracksMessage extends Message {

    private TrackSet tracks;

    public RemoveTracksMessage() {
        super(EventType.REMOVE_TRACKS);
    }

    public RemoveTracksMessage(List<Track> tracks, String roomId) {
        super(EventType.REMOVE_TRACKS);
        Set<TrackDescriptor> model = new HashSet<>(tracks.size());
        // No features are ever set here, so every descriptor keeps a null feature list. One set
        // entry is kept per track, since descriptors compare by identity.
        for (Track track : tracks) {
            TrackDescriptor descriptor = new TrackDescriptor();
            descriptor.setTrackId(track.getId());
            descriptor.setStreamId(track.getType().toString());
            descriptor.setMediaType("UNKNOWN");
            descriptor.setState(track.getMid());
            model.add(descriptor);
        }
        this.tracks = new TrackSet(roomId, model);
    }

    public TrackSet getTracks() {
        return tracks;
    }

    public void setTracks(TrackSet tracks) {
        this.tracks = tracks;
    }

}
