/*
 * Keeps one routing record per source track in a concurrent map and is the entry point other code
 * uses to add, remove, pause and retarget routes. Requests arrive here, are filtered by media type
 * and SDP direction, and are then passed to the record that owns the source. Grouped video sources
 * get a CompositeRoutingRecord and all other sources get a SimpleRoutingRecord. Lookups by session
 * id scan every key, since the map is keyed by track.
 */
package com.norvanix.sfu.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;

import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.track.Track;

public class DefaultRouteManager implements RouteManager {

	private final Logger log;
	private final LogProvider context;
	/**
	 * Source track to its routing record; an entry exists only once addRoute has accepted that
	 * source.
	 */
	private final Map<Track, RoutingRecord> records;

	public DefaultRouteManager(LogProvider context) {
		this.context = context;
		log = context.getLogger(DefaultRouteManager.class);
		records = new ConcurrentHashMap<>();
	}

	@Override
	public List<RoutingRecord> getRecords() {
		// Returns a copy of the current values wrapped read-only, so later additions or removals
		// do not show through the returned list.
		return Collections.unmodifiableList(new ArrayList<>(records.values()));
	}

	@Override
	public List<Track> getTracks() {
		List<Track> tracks = new ArrayList<>(records.size());
		tracks.addAll(records.keySet());
		return tracks;
	}

	@Override
	public Map<String, List<Track>> groupTracksByStream() {
		// Each source lands in the list for its own session id, so a session with an audio and a
		// video source gives one key holding two tracks.
		Map<String, List<Track>> result = new ConcurrentHashMap<>();
		for (Track source : records.keySet()) {
			result.computeIfAbsent(source.getSessionId(), sessionId -> new ArrayList<>()).add(source);
		}
		return result;
	}

	@Override
	public List<Track> getTracksOfStream(String sessionId) {
		List<Track> tracks = new ArrayList<>();
		for (Track source : records.keySet()) {
			if (source.getSessionId().equals(sessionId)) {
				tracks.add(source);
			}
		}
		return tracks;
	}

	@Override
	public void addRoute(Track source, Track sink, RoutingListener listener) {
		// Invalid sources create no record, but an invalid sink does not stop record creation or
		// listener registration, so a listener can be attached before any sink exists.
		if (!isSource(source)) {
			return;
		}
		RoutingRecord record = getOrCreateRecord(source);
		if (listener != null) {
			record.addListener(listener);
		}
		if (isSink(sink)) {
			record.addTrack(sink, null);
		}
	}

	private synchronized RoutingRecord getOrCreateRecord(Track source) {
		RoutingRecord record = records.get(source);
		// Synchronized, so concurrent calls for one new source build one record only (a record
		// built takes over the source's receiver).
		if (record == null) {
			// Grouped tracks need the composite record, which builds one simple sub record per
			// child track; its constructor rejects non-grouped tracks.
			if (source.isGroup()) {
				record = new CompositeRoutingRecord(source, context);
			} else {
				record = new SimpleRoutingRecord(source, null, context);
			}
			records.put(source, record);
		}
		return record;
	}

	@Override
	public void removeRoute(Track source, Track sink) {
		RoutingRecord record = records.get(source);
		if (record != null) {
			// A null sink drops the whole record for that source; a non-null sink is only detached
			// from the record, which stays in the map.
			if (sink == null) {
				records.remove(source);
			} else {
				record.removeTrack(sink);
			}
		}
	}

	@Override
	public void changeTrackQuality(String sessionId, Track source, String destinationTrackId, String streamName) {
		// Finds the first record whose source track id equals sessionId. For a composite record,
		// the sink is added to the sub record named by destinationTrackId and stays in its old sub
		// record until the new one reports ready, which strips it from the others. Non-composite
		// matches are ignored.
		if (destinationTrackId != null) {
			for (Map.Entry<Track, RoutingRecord> entry : records.entrySet()) {
				if (entry.getKey().getId().equals(sessionId)) {
					RoutingRecord record = entry.getValue();
					if (record.isComposite()) {
						record.addTrack(source, destinationTrackId);
						log.info("Changed quality for track " + source.getId() + " to " + destinationTrackId);
					}
					break;
				}
			}
		}
		if (streamName != null) {
			// The rename happens even when no record matched or destinationTrackId was null.
			source.getSink().setName(streamName);
		}
	}

	@Override
	public Track setRecordPaused(String sessionId, Track source, boolean paused) {
		for (Map.Entry<Track, RoutingRecord> entry : records.entrySet()) {
			if (entry.getKey().getId().equals(sessionId)) {
				RoutingRecord record = entry.getValue();
				record.setPaused(paused);
				// Returns the record's own source track from its snapshot, or null below when no
				// source id matched.
				return record.getSnapshot().getTrack();
			}
		}
		return null;
	}

	@Override
	public List<Track> removeTracksOfStream(String sessionId) {
		// Matching sources are collected before any are removed; each is then removed through
		// removeRoute with a null sink, dropping its whole record.
		List<Track> tracks = new ArrayList<>();
		for (Track source : records.keySet()) {
			if (source.getSessionId().equals(sessionId)) {
				tracks.add(source);
			}
		}
		for (Track source : tracks) {
			removeRoute(source, null);
		}
		return tracks;
	}

	@Override
	public RoutingSnapshot getSnapshot(Track track) {
		RoutingRecord record = records.get(track);
		if (record != null) {
			return record.getSnapshot();
		}
		return null;
	}

	private boolean isSource(Track source) {
		if (source == null) {
			return false;
		}
		// Application (data) tracks are never routed, either as a source or as a sink.
		if (source.getMediaType().equals(MediaType.APPLICATION)) {
			return false;
		}
		SdpDirection sourceDirection = source.getDirection();
		if (sourceDirection.equals(SdpDirection.sendrecv)
				|| sourceDirection.equals(SdpDirection.recvonly)) {
			return true;
		}
		return false;
	}

	private boolean isSink(Track source) {
		if (source == null) {
			return false;
		}
		if (source.getMediaType().equals(MediaType.APPLICATION)) {
			return false;
		}
		SdpDirection sourceDirection = source.getDirection();
		if (sourceDirection.equals(SdpDirection.sendrecv)
				|| sourceDirection.equals(SdpDirection.sendonly)) {
			return true;
		}
		return false;
	}

}
