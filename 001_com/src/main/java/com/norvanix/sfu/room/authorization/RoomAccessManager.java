/*
 * Holds sessions waiting to join a room, each paired with the callback that later learns whether a
 * moderator authorized or rejected it by name. While a session waits, its tracks are registered in
 * a route manager created here, keyed by the session id as stream id, so subscribers can have them
 * added to or removed from their own sessions by peer id. Owners and admins subscribe through
 * applyRole and get an SFU_WAITING_LIST event after every add, removal and authorization. When a
 * session leaves or is authorized, its stored tracks are dropped and subscribers holding any of
 * them get a RemoveTracksEvent. addTracksTo and removeTracksFrom only find peers that are still
 * pending.
 */
package com.norvanix.sfu.room.authorization;

import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.room.RoomApi;
import com.norvanix.sfu.room.event.AbstractRoomEvent;
import com.norvanix.sfu.room.event.AddTracksEvent;
import com.norvanix.sfu.room.event.RemoveTracksEvent;
import com.norvanix.sfu.room.event.SFUWaitingListEvent;
import com.norvanix.sfu.room.event.TrackQualityStateEvent;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.room.event.data.TracksQualityInfo;
import com.norvanix.sfu.routing.DefaultRouteManager;
import com.norvanix.sfu.routing.RoutingListener;
import com.norvanix.sfu.routing.RoutingRecord;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.session.NegotiationState;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.session.SfuSessionListener;
import com.norvanix.sfu.track.Track;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Manage room joins.
 * Real time sessions ordered in the waiting list prior to the join.
 * Room moderators have rights to allow or reject access to the room.
 *
 */
public class RoomAccessManager {

    /**
     * Passed to every authorization callback; it also supplies the room name for events and the
     * config used for the logger and route manager.
     */
    private final RoomApi room;
    /**
     * A session counts as waiting exactly while it is a key here; broadcasts, peer lookups and
     * isWaitingListEmpty all read this map.
     */
    private final Map<SfuSession, AuthorizationListener> pendingAuthorizations;
    /**
     * Receivers of waiting-list broadcasts and of remove-track events; membership changes only
     * through applyRole, the subscriber methods and removeParticipant.
     */
    private final Set<SfuSession> waitingListSubscribers;
    /**
     * Created per instance in the constructor; holds the tracks of waiting sessions under their
     * session id.
     */
    private final DefaultRouteManager trackManager;
    private final Logger logger;

    /**
     * Create a RoomAccess manager for the room.
     *
     * @param room a SFU room
     */
    protected RoomAccessManager(RoomApi room) {
        this.room = room;
        this.logger = room.getConfig().getLogger(RoomAccessManager.class);
        this.trackManager = new DefaultRouteManager(room.getConfig());
        // Concurrent collections let the loops below iterate while other calls add or remove
        // entries, without ConcurrentModificationException.
        this.pendingAuthorizations = new ConcurrentHashMap<>();
        this.waitingListSubscribers = ConcurrentHashMap.newKeySet();
    }

    /**
     * OWNER and ADMIN subscribe and PARTICIPANT unsubscribes, so demoting an admin stops its
     * broadcasts; a role not named in the switch leaves membership unchanged.
     */
    protected void applyRole(SfuSession session, Role role) {
        switch (role) {
            case OWNER:
            case ADMIN: {
                addSubscriber(session);
                break;
            }
            case PARTICIPANT: {
                removeSubscriber(session);
                break;
            }
        }
    }

    protected void addSubscriber(SfuSession session) {
        waitingListSubscribers.add(session);
    }

    protected void removeSubscriber(SfuSession session) {
        waitingListSubscribers.remove(session);
    }
    /**
     * Add a newly joined session to the waiting list.
     *
     * @param session  a session to process authorization for
     * @param callback a listener to authorization events
     */
    public void addToWaitingList(SfuSession session, AuthorizationListener callback) {
        // Putting a session that is already waiting replaces its callback.
        pendingAuthorizations.put(session, callback);
        // Keeps the route manager in step with tracks the session adds or removes while it waits,
        // and drops the session from the waiting list when it closes.
        session.addListener(new SfuSessionListener() {
            @Override
            public void onAddRemoteTracks(SfuSession session, List<Track> tracks) {
                for (Track track : tracks) {
                    trackManager.addRoute(track, null, new RoutingListener() {
                        @Override
                        public void onRecordReady(RoutingRecord record) {

                        }

                        @Override
                        public void onRecordChanged(RoutingRecord record) {

                        }
                    });
                }
            }

            @Override
            public void onRemoveRemoteTracks(SfuSession session, List<Track> tracks) {
                for (Track track : tracks) {
                    trackManager.removeRoute(track, null);
                }
            }

            @Override
            public void onNegotiationNeeded(SfuSession session, NegotiationState state) {
            }

            @Override
            public void onStable(SfuSession session) {
            }

            @Override
            public void onClose(SfuSession session) {
                // Clears the pending entry, subscription and stored tracks, then rebroadcasts the
                // shortened list.
                removeParticipant(session);
            }
        });

        // Add existing tracks
        if (session.getTracks() != null && !session.getTracks().isEmpty()) {
            for (Track track : session.getTracks()) {
                if (track.getDirection().equals(SdpDirection.recvonly) && !track.getMediaType().equals(MediaType.APPLICATION)) {
                    trackManager.addRoute(track, null, new RoutingListener() {
                        @Override
                        public void onRecordReady(RoutingRecord record) {
                        }

                        @Override
                        public void onRecordChanged(RoutingRecord record) {
                        }
                    });
                }
            }
        }
        broadcastWaitingList();
    }

    /**
     * Safe to call for a session in neither collection, since removing an absent key does nothing;
     * the list is still rebroadcast.
     */
    public void removeParticipant(SfuSession session) {
        pendingAuthorizations.remove(session);
        waitingListSubscribers.remove(session);
        removeParticipantTracks(session);
        broadcastWaitingList();
    }

    /**
     * Only the first pending session whose name matches is told; if no name matches, nothing
     * happens and nothing is broadcast.
     */
    public void reject(String name) {
        for (Map.Entry<SfuSession, AuthorizationListener> requestEntry : pendingAuthorizations.entrySet()) {
            if (name.equals(requestEntry.getKey().getName())) {
                requestEntry.getValue().onAuthorization(false, room);
                break;
            }
        }
    }

    /**
     * Removing through the iterator takes the session off the list before the broadcast, so the
     * list sent no longer shows it. For example, with alice and bob pending, authorizing bob
     * broadcasts only alice, then bob's callback gets true. Returns null if no name matches.
     */
    public SfuSession authorizeParticipant(String name) {
        for (Iterator<Map.Entry<SfuSession, AuthorizationListener>> it = pendingAuthorizations.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SfuSession, AuthorizationListener> requestEntry = it.next();
            if (name.equals(requestEntry.getKey().getName())) {
                it.remove();
                removeParticipantTracks(requestEntry.getKey());
                broadcastWaitingList();
                requestEntry.getValue().onAuthorization(true, room);
                return requestEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Subscribers only get an event if their removeTracks returned some tracks, meaning they held
     * some of the removed ones.
     */
    private void removeParticipantTracks(SfuSession oldSession) {
        List<Track> trackList = trackManager.removeTracksOfStream(oldSession.getSessionId());
        if (!trackList.isEmpty()) {
            for (SfuSession subscriber : waitingListSubscribers) {
                // A waiting session can also be a subscriber, and its own tracks are not removed
                // from itself.
                if (subscriber.equals(oldSession)) {
                    continue;
                }
                List<Track> tracks = subscriber.removeTracks(trackList);
                if (!tracks.isEmpty()) {
                    sendEvent(new RemoveTracksEvent(tracks, oldSession.getPeerId(), room.getRoomName(), true), subscriber);
                }
            }
        }
    }

    public boolean isWaitingListEmpty() {
        return pendingAuthorizations.isEmpty();
    }

    /**
     * Each callback is told false and its entry removed; unlike the other removals, this sends no
     * broadcast and clears no tracks.
     */
    public void rejectAll() {
        for (Iterator<Map.Entry<SfuSession, AuthorizationListener>> it = pendingAuthorizations.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SfuSession, AuthorizationListener> requestEntry = it.next();
            requestEntry.getValue().onAuthorization(false, room);
            it.remove();
        }
    }

    /**
     * Throws RuntimeException if no pending session has this peer id. The loop pairs tracks by
     * index, so addTracks must return one track per input in the same order: sources [audio,
     * video] returning [a2, v2] route audio to a2 and video to v2.
     */
    public void addTracksTo(SfuSession session, String peerId) {
        SfuSession authorizedPeer = null;
        for (SfuSession waiting : pendingAuthorizations.keySet()) {
            if (waiting.getPeerId().equals(peerId)) {
                authorizedPeer = waiting;
                break;
            }
        }
        if (authorizedPeer == null) {
            throw new RuntimeException("Failed to find participant");
        }
        List<Track> tracks = trackManager.getTracksOfStream(authorizedPeer.getSessionId());
        TracksQualityInfo qualityInfo = new TracksQualityInfo();
        qualityInfo.setNickName(authorizedPeer.getPeerId());
        List<Track> remoteTracks = session.addTracks(tracks, false);
        for (int i = 0; i < tracks.size(); i++) {
            trackManager.addRoute(tracks.get(i), remoteTracks.get(i),null);
            qualityInfo.addTrackQualityInfo(remoteTracks.get(i), trackManager.getSnapshot(tracks.get(i)));
        }
        sendEvent(new AddTracksEvent(remoteTracks, authorizedPeer.getPeerId(), room.getRoomName(), true), session);
        // The quality event is skipped when no track quality was collected.
        if (qualityInfo.getTracks() != null && !qualityInfo.getTracks().isEmpty()) {
            sendEvent(new TrackQualityStateEvent(qualityInfo, room.getRoomName()), session);
        }
        session.addTracks(null, true);
    }

    /**
     * Reverse of addTracksTo, with the same lookup, the same exception and the same index pairing,
     * here of removeTracks results.
     */
    public void removeTracksFrom(SfuSession session, String peerId) {
        SfuSession authorizedPeer = null;
        for (SfuSession waiting : pendingAuthorizations.keySet()) {
            if (waiting.getPeerId().equals(peerId)) {
                authorizedPeer = waiting;
                break;
            }
        }
        if (authorizedPeer == null) {
            throw new RuntimeException("Failed to find participant");
        }
        List<Track> tracks = trackManager.getTracksOfStream(authorizedPeer.getSessionId());
        List<Track> remoteTracks = session.removeTracks(tracks);
        for (int i = 0; i < tracks.size(); i++) {
            Track room = tracks.get(i);
            Track subscriber = remoteTracks.get(i);
            trackManager.removeRoute(room, subscriber);
        }
        // The loop's local room went out of scope, so room here is the field again.
        sendEvent(new RemoveTracksEvent(remoteTracks, authorizedPeer.getPeerId(), room.getRoomName(), true), session);
    }

    /**
     * Send failures are logged and swallowed, so one broken endpoint does not abort the caller's
     * loop or the rest of its method.
     */
    private void sendEvent(AbstractRoomEvent event, SfuSession participantSession) {
        try {
            participantSession.getLocalEndpoint().send(event);
        } catch (Exception e) {
            logger.warn("Failed to send event " + event.getType() + " to " + participantSession.getSessionId());
        }
    }

    /**
     * The user set is built once from the pending sessions and the same event object goes to every
     * subscriber; with nobody waiting, an empty set is sent.
     */
    public void broadcastWaitingList() {
        SFUWaitingListEvent waitingList = new SFUWaitingListEvent(room.getRoomName());
        Set<SFUUser> users = waitingList.getUsers();
        for (SfuSession participant : pendingAuthorizations.keySet()) {
            users.add(new SFUUser(participant.getName(), participant.getPeerId()));
        }
        for (SfuSession subscriber : waitingListSubscribers) {
            // Sent through sendEvent, so a failing subscriber does not stop delivery to the rest.
            sendEvent(waitingList, subscriber);
        }
    }


}
