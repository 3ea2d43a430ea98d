/*
 * Builds a MUTE_TRACKS event whose TracksInfo describes one or more tracks by id, media type, mid,
 * enabled flag, content type and, when paused, simulcast rids. Unlike the add and remove events,
 * it uses the TracksInfo constructor that takes no synced flag.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.TrackInfo;
import com.norvanix.sfu.room.event.data.TracksInfo;
import com.norvanix.sfu.track.Track;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mute remote tracks notification event
 *
 */
public class MuteTracksEvent extends AbstractRoomEvent {

	private TracksInfo info;


	/**
	 * Leaves info null until setInfo is called.
	 */
	public MuteTracksEvent(String roomName) {
		super(RoomEventType.MUTE_TRACKS,roomName);
	}

	public MuteTracksEvent(List<Track> tracks, String streamId, String roomName) {
		super(RoomEventType.MUTE_TRACKS,roomName);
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
			if (track.isPaused()) trk.setQuality(track.getSimulcastRids());
		}
		this.info = new TracksInfo(streamId, trks);
	}

	/**
	 * Single-track form fills the same per-track fields as the list form, in a set holding one
	 * entry.
	 */
	public MuteTracksEvent(Track track, String streamId, String roomName) {
		super(RoomEventType.MUTE_TRACKS,roomName);
		Set<TrackInfo> trks = new HashSet<>(1);
		TrackInfo trk = new TrackInfo();
		trk.setId(track.getTrackId());
		trk.setType(track.getMediaType().toString());
		trk.setContentType("UNKNOWN");
		trk.setMid(track.getMid());
		trk.setMute(track.isEnabled());
		trk.setContentType(track.getContentType());
		trks.add(trk);
		if (track.isPaused()) trk.setQuality(track.getSimulcastRids());
		this.info = new TracksInfo(streamId, trks);
	}

	public TracksInfo getInfo() {
		return info;
	}

	public void setInfo(TracksInfo info) {
		this.info = info;
	}

}
