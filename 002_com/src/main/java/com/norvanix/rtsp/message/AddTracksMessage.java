/*
 * Event message of type ADD_TRACKS carrying the tracks of one room as a TrackSet. The list
 * constructor maps each Track to a TrackDescriptor: its id becomes the trackId, its type name the
 * streamId and its mid the state, and the media type is always "UNKNOWN".
 */
package com.norvanix.rtsp.message;

import com.norvanix.rtsp.message.model.TrackDescriptor;
import com.norvanix.rtsp.message.model.TrackSet;
import com.norvanix.track.model.Track;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddTracksMessage extends Message {

    private TrackSet tracks;

    public AddTracksMessage() {
        super(EventType.ADD_TRACKS);
    }

    public AddTracksMessage(List<Track> tracks, String roomId) {
        super(EventType.ADD_TRACKS);
        // TrackDescriptor does not override equals or hashCode, so the set keeps one entry per
        // track even when the values match.
        Set<TrackDescriptor> model = new HashSet<>(tracks.size());
        for (Track track : tracks) {
            TrackDescriptor descriptor = new TrackDescriptor();
            descriptor.setTrackId(track.getId());
            descriptor.setStreamId(track.getType().toString());
            descriptor.setMediaType("UNKNOWN");
            descriptor.setState(track.getMid());
            model.add(descriptor);
            // Only enabled tracks get their rids as features. The others keep a null feature list
            // from the no-argument constructor.
            if (track.isEnabled()) {
                descriptor.setFeatures(track.getRids());
            }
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
