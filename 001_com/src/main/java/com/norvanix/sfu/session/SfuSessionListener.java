/*
 * Callbacks a session fires when remote tracks are added or removed, when negotiation is needed,
 * when the connection becomes stable, and when it closes.
 */
package com.norvanix.sfu.session;

import com.norvanix.sfu.track.Track;

import java.util.List;

public interface SfuSessionListener {
    void onAddRemoteTracks(SfuSession session, List<Track> tracks);

    void onRemoveRemoteTracks(SfuSession session, List<Track> tracks);

    void onNegotiationNeeded(SfuSession session, NegotiationState state);

    void onStable(SfuSession session);

    void onClose(SfuSession session);
}
