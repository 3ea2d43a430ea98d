/*
 * Message of type TRACK_QUALITY_STATE carrying one ParticipantInfo. The track constructor nests
 * one StreamInfo, keyed by the track's mid, that holds one TrackInfo with the given track id and
 * active flag under the given participant id. Every constructor passes through the no-argument
 * one, so the type is always set.
 */
package com.norvanix.rtsp.message;

import com.norvanix.rtsp.message.model.ParticipantInfo;
import com.norvanix.rtsp.message.model.StreamInfo;
import com.norvanix.rtsp.message.model.TrackInfo;
import com.norvanix.track.model.Track;

public class TrackQualityMessage extends Message {

    private ParticipantInfo participant;

    public TrackQualityMessage() {
        super(EventType.TRACK_QUALITY_STATE);
    }

    public TrackQualityMessage(ParticipantInfo participant) {
        this();
        this.participant = participant;
    }

    public TrackQualityMessage(Track track, String participantId, String trackId, boolean active) {
        this(new ParticipantInfo(participantId,
                new StreamInfo(track.getMid(),
                        new TrackInfo(trackId, active))));
    }

    public ParticipantInfo getParticipant() {
        return participant;
    }

    public void setParticipant(ParticipantInfo participant) {
        this.participant = participant;
    }

}
