/*
 * Builds a REMOVE_TRACKS event whose TracksInfo describes each track by id, media type, mid,
 * enabled flag and content type, under a stream id and synced flag. Unlike AddTracksEvent, it
 * records no quality.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.TrackInfo;
import com.norvanix.sfu.room.event.data.TracksInfo;
import com.norvanix.sfu.track.Track;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Remove remote tracks notification event
 *
 */
public class RemoveTracksEvent extends AbstractRoomEvent {

	private TracksInfo info;


	/**
	 * Leaves info null until setInfo is called.
	 */
	public RemoveTracksEvent(String roomName) {
		super(RoomEventType.REMOVE_TRACKS,roomName);
	}

	public RemoveTracksEvent(List<Track> tracks, String streamId, String roomName) {
		// The three-argument form sets synced to false.
		this(tracks, streamId, roomName, false);
	}

	public RemoveTracksEvent(List<Track> tracks, String streamId, String roomName, boolean synced) {
		super(RoomEventType.REMOVE_TRACKS,roomName);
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
