/*
 * Callbacks DefaultRoom invokes on joins, leaves and added or removed tracks; exceptions thrown by
 * implementations are logged and ignored.
 */
package com.norvanix.sfu.room;

import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.track.Track;

import java.util.List;

public interface RoomListener {
    void joined(SfuSession emiter);

    void left(SfuSession session);

    void addTracks(SfuSession emitter, List<Track> tracks);

    void removeTracks(SfuSession emitter, List<Track> tracks);
}
