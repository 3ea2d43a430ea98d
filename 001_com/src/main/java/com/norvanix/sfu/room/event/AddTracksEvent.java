/*
 * Builds an ADD_TRACKS event whose TracksInfo describes each track by id, media type, mid, enabled
 * flag and content type, plus simulcast rids for paused tracks, under a stream id and a synced
 * flag.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.TrackInfo;
import com.norvanix.sfu.room.event.data.TracksInfo;
import com.norvanix.sfu.track.Track;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Add remote tracks notification event
 *
 */
public class AddTracksEvent extends AbstractRoomEvent {

	private TracksInfo info;


	/**
	 * Leaves info null until setInfo is called.
	 */
	public AddTracksEvent(String roomName) {
		super(RoomEventType.ADD_TRACKS,roomName);
	}


	public AddTracksEvent(List<Track> tracks, String streamId, String roomName) {
		// The three-argument form sets synced to false.
		this(tracks, streamId, roomName, false);
	}

	public AddTracksEvent(List<Track> tracks, String streamId, String roomName, boolean synced) {
		super(RoomEventType.ADD_TRACKS,roomName);
		Set<TrackInfo> trks = new HashSet<>(tracks.size());
		for (Track track : tracks) {
			TrackInfo trk = new TrackInfo();
			trk.setId(track.getTrackId());
			trk.setType(track.getMediaType().toString());
			trk.setContentType("UNKNOWN");
			trk.setMid(track.getMid());
			trk.setMute(track.isEnabled());
			trk.setContentType(track.getContentType());
			trks.add(trk);
			// Only paused tracks get a quality value; the rest leave it unset.
			if (track.isPaused()) trk.setQuality(track.getSimulcastRids());
		}
		this.info = new TracksInfo(streamId, trks, synced);
	}

	public TracksInfo getInfo() {
		return info;
	}

	public void setInfo(TracksInfo info) {
		this.info = info;
	}

}
