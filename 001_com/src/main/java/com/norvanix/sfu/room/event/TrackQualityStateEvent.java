/*
 * A TRACK_QUALITY_STATE event for a room that carries a TracksQualityInfo, either given whole or
 * built for a single track. Each constructor goes through the room-name-only one, which sets the
 * event type.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.TrackQualityInfo;
import com.norvanix.sfu.room.event.data.TrackQualityStateInfo;
import com.norvanix.sfu.room.event.data.TracksQualityInfo;
import com.norvanix.sfu.track.Track;

/**
 * Remote track quality state notification event
 *
 */
public class TrackQualityStateEvent extends AbstractRoomEvent {
	
	private TracksQualityInfo info;

	/**
	 * Leaves info null unless a later constructor step or setInfo fills it.
	 */
	public TrackQualityStateEvent(String roomName) {
		super(RoomEventType.TRACK_QUALITY_STATE, roomName);
	}

	public TrackQualityStateEvent(TracksQualityInfo info, String roomName) {
		this(roomName);
		this.info = info;
	}

	public TrackQualityStateEvent(Track track, String streamId, String state, boolean active, String roomName) {
		// Builds info for one track, keyed by its mid and holding the given state string and
		// active flag, under the stream id.
		this(new TracksQualityInfo(streamId, new TrackQualityInfo(track.getMid(), new TrackQualityStateInfo(state, active))), roomName);
	}

	public TracksQualityInfo getInfo() {
		return info;
	}

	public void setInfo(TracksQualityInfo info) {
		this.info = info;
	}

}
