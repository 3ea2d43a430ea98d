/*
 * Listens to one room's events and keeps a list per session of the tracks it has published. Tracks
 * are added on addTracks and removed on removeTracks, and the whole entry is dropped when the
 * session leaves. Each event is also logged through the logger taken from the room's config.
 */
package com.norvanix.sfu.bridge;

import com.norvanix.sfu.room.RoomApi;
import com.norvanix.sfu.room.RoomListener;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.track.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Follows a room (enabled by the sfu_bridge_enabled setting): keeps the tracks each participant
 * publishes, from the room's track events, and logs them to the room log.
 */
public class SfuBridge implements RoomListener {
    private final Logger log;
    private final Map<SfuSession, List<Track>> published = new ConcurrentHashMap<>();

    public SfuBridge(RoomApi room) {
        // The listener is registered here, so events can reach this instance at once; the
        // published map is set at its declaration, which runs before this body.
        this.log = room.getConfig().getLogger(SfuBridge.class);
        room.addListener(this);
    }

    @Override
    public void joined(SfuSession emiter) {
        log.info("Bridge: " + emiter.getPeerId() + " joined");
    }

    @Override
    public void left(SfuSession session) {
        published.remove(session);
        log.info("Bridge: " + session.getPeerId() + " left");
    }

    @Override
    public void addTracks(SfuSession emitter, List<Track> tracks) {
        // The list for a session is created on its first publish, and a track added twice appears
        // twice, because the list does not drop duplicates.
        published.computeIfAbsent(emitter, s -> new ArrayList<>()).addAll(tracks);
        log.info("Bridge: " + emitter.getPeerId() + " published " + tracks.size() + " tracks");
    }

    @Override
    public void removeTracks(SfuSession emitter, List<Track> tracks) {
        List<Track> list = published.get(emitter);
        if (list != null) {
            // A session with no entry, such as one that already left, is only logged.
            list.removeAll(tracks);
        }
        log.info("Bridge: " + emitter.getPeerId() + " removed " + tracks.size() + " tracks");
    }
}
