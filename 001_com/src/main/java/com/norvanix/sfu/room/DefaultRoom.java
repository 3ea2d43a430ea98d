/*
 * Runs one conference room of the forwarding unit: join checks the pin and nickname and attaches
 * an SfuSessionListener to the session, which is announced and added to the shared sessions set
 * once it has published media or its negotiation is stable. Tracks a participant publishes are
 * registered in the route manager, buffered, and on the next stable state copied into every other
 * session with AddTracksEvent and quality snapshots, while a newly announced session receives
 * copies of every route already present. Track removal, session close and kick remove routes and
 * tell the other sessions, and RoomListener callbacks are wrapped so their exceptions are only
 * logged. Room events go out through each session's local endpoint, chat and broadcast control
 * messages through the remote endpoint.
 */
package com.norvanix.sfu.room;

import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sfu.bridge.SfuBridge;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.routing.DefaultRouteManager;
import com.norvanix.sfu.routing.RouteManager;
import com.norvanix.sfu.routing.RoutingListener;
import com.norvanix.sfu.routing.RoutingRecord;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.session.NegotiationState;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.session.SfuSessionListener;
import com.norvanix.sfu.transport.MessageListener;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.room.event.AbstractRoomEvent;
import com.norvanix.sfu.room.event.AddTracksEvent;
import com.norvanix.sfu.room.event.ControlMessageEvent;
import com.norvanix.sfu.room.event.DetachedEvent;
import com.norvanix.sfu.room.event.EvictedEvent;
import com.norvanix.sfu.room.event.JoinedEvent;
import com.norvanix.sfu.room.event.LeftEvent;
import com.norvanix.sfu.room.event.MessageEvent;
import com.norvanix.sfu.room.event.MuteTracksEvent;
import com.norvanix.sfu.room.event.ParticipantListEvent;
import com.norvanix.sfu.room.event.RemoveTracksEvent;
import com.norvanix.sfu.room.event.TrackQualityStateEvent;
import com.norvanix.sfu.room.event.data.ControlMessage;
import com.norvanix.sfu.room.event.data.Message;
import com.norvanix.sfu.room.event.data.TracksQualityInfo;
import com.norvanix.sfu.room.exception.RestrictedAccessException;
import com.norvanix.sfu.stats.ParticipantStats;
import com.norvanix.sfu.stats.RoomStats;
import com.norvanix.sfu.stats.StatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * join, leave, removeParticipantById and close are synchronized on the room; kick, quality, mute,
 * messaging, stats and the session listener callbacks are not, and iterate the concurrent sets
 * directly.
 */
public class DefaultRoom implements RoomApi {
    /**
     * Class-wide logger, used only for the creation message; everything else goes through the
     * per-room log below.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultRoom.class);

    /**
     * Logger taken from the per-room LogProvider created in the constructor.
     */
    private final Logger log;

    /**
     * Announced participants only: a session enters only in announceJoined, so one that joined but
     * has neither published nor reached a stable state is not here, is not counted by
     * getParticipantCount and does not reserve its nickname.
     */
    private final Set<SfuSession> sessions = ConcurrentHashMap.newKeySet();

    private final String name;
    private final LogProvider context;
    /**
     * Null means the room is open; otherwise join requires an equal pin. getRoomId also returns
     * this value.
     */
    private final String pin;
    /**
     * Route manager holding each published source track and the per-subscriber copies it feeds;
     * getHistory hands out this same object.
     */
    private final RouteManager trackRegistry;
    private final Set<RoomListener> listeners = ConcurrentHashMap.newKeySet();

    /**
     * Listener that join attached to each session, kept so kickParticipant can detach it; entries
     * are added in join and removed only in kickParticipant.
     */
    private final ConcurrentHashMap<SfuSession, SfuSessionListener> sessionListeners = new ConcurrentHashMap<>();

    /**
     * Created only when the SFU_BRIDGE_ENABLED setting is on at construction time; otherwise null.
     */
    private final SfuBridge bridge;

    public DefaultRoom(String roomName, String pin) {
        this.name = roomName;
        this.pin = pin;
        context = LogProvider.createDefault(roomName);
        log = context.getLogger(DefaultRoom.class);
        trackRegistry = new DefaultRouteManager(context);
        if (Settings.SFU_BRIDGE_ENABLED.getValue()) {
            this.bridge = new SfuBridge(this);
        } else {
            this.bridge = null;
        }
        // Logs only whether a pin is set, not its value.
        LOG.info("Created room with name " + name + " pin " + (pin != null ? "set" : "none"));
    }

    @Override
    public void addListener(RoomListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(RoomListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void join(SfuSession session, String pin) throws RestrictedAccessException {
        // Applies only when the room has a pin; a null pin argument then fails because equals
        // returns false.
        if (this.pin != null && !this.pin.equals(pin)) {
            throw new RestrictedAccessException("Wrong pin");
        }
        // check nickname
        if (!isNicknameFree(session.getPeerId())) {
            throw new RestrictedAccessException("Nickname unavailable");
        }

        // Read once before the listener is built; both the listener's initial announced flag and
        // the branch at the end of join use it, so they agree on whether join announces the
        // session itself.
        boolean stableAtJoin = NegotiationState.STABLE.equals(session.getState());
        SfuSessionListener sessionListener = new SfuSessionListener() {

            // A session that join itself announces (published media, or tracks and already stable)
            // is treated as announced, so onStable will not announce it a second time.
            private boolean announced = session.getTracks() != null && !session.getTracks().isEmpty()
                    && (stableAtJoin || session.getTracks().stream().anyMatch(t -> t.getDirection().equals(SdpDirection.recvonly) && !t.getMediaType().equals(MediaType.APPLICATION)));
            // Tracks this session published since its last stable state; onAddRemoteTracks fills
            // it and distributeTracks clears it after copying to the other sessions.
            private List<Track> remoteTracks = new ArrayList<>();

            @Override
            public void onAddRemoteTracks(SfuSession emitter, List<Track> tracks) {
                //Add to route registry

                for (Track track : tracks) {
                    // Registers the published track as a route source with no copy yet; of the
                    // three callbacks only quality changes do anything.
                    trackRegistry.addRoute(track, null, new RoutingListener() {
                        @Override
                        public void onRecordReady(RoutingRecord record) {

                        }

                        @Override
                        public void onRecordChanged(RoutingRecord record) {

                        }

                        @Override
                        public void onQualityChanged(RoutingRecord record, String trackId, boolean quality) {
                            // Sends one TrackQualityStateEvent to each other session that holds a
                            // media track whose id equals the source track's id, naming the
                            // publisher's peer id.
                            for (SfuSession session : sessions) {
                                if (!session.equals(emitter)) {
                                    Track found = null;
                                    for (Track targetedTrack : session.getMediaTracks()) {
                                        if (targetedTrack.getId().equals(track.getId())) {
                                            found = targetedTrack;
                                            break;
                                        }
                                    }
                                    if (found != null) {
                                        TrackQualityStateEvent evt = new TrackQualityStateEvent(found, emitter.getPeerId(), trackId, quality, name);
                                        sendToSession(evt, session);
                                    }
                                }
                            }
                        }
                    });
                }

                // Buffered instead of distributed now: copies reach other sessions only on the
                // next onStable.
                remoteTracks.addAll(tracks);
                for (RoomListener listener : listeners) {
                    try {
                        listener.addTracks(emitter, tracks);
                    } catch (Exception e) {
                        log.warn("Failed to notify listener " + listener + ", add tracks.");
                    }
                }
            }

            @Override
            public void onRemoveRemoteTracks(SfuSession emitter, List<Track> tracks) {
                //Remove from route registry
                for (Track track : tracks) {
                    // Removes the source route with a null target, as it was registered in
                    // onAddRemoteTracks.
                    trackRegistry.removeRoute(track, null);
                }
                for (RoomListener listener : listeners) {
                    try {
                        listener.removeTracks(emitter, tracks);
                    } catch (Exception e) {
                        log.warn("Failed to notify listener " + listener + ", remove tracks");
                    }
                }
                // Each other session drops its copies; the event carries the list that session's
                // removeTracks returned, not the published list.
                for (SfuSession targetSession : sessions) {
                    if (!targetSession.getSessionId().equals(emitter.getSessionId())) {
                        List<Track> stopped = targetSession.removeTracks(tracks);
                        RemoveTracksEvent removeEvent = new RemoveTracksEvent(stopped, emitter.getPeerId(), name);
                        sendToSession(removeEvent, targetSession);
                    }
                }
            }

            @Override
            public void onNegotiationNeeded(SfuSession emiter, NegotiationState state) {
            }

            @Override
            public void onStable(SfuSession emiter) {
                // First stable state of a session that join did not announce: it is announced now,
                // and distributeTracks with announced still false hooks its chat listener and
                // hands it the existing routes. Later stable states only distribute newly buffered
                // tracks.
                if (!announced) {
                    announceJoined(emiter);
                }
                announced = distributeTracks(remoteTracks, announced, emiter);
            }

            @Override
            public void onClose(SfuSession emiter) {
                //Cleanup routeManager
                List<Track> tracks = trackRegistry.removeTracksOfStream(emiter.getSessionId());
                // Tracks come from the route manager keyed by this session's id, so only routes it
                // published are removed; if it published none, nothing is sent and no listener is
                // called before leave.
                if (!tracks.isEmpty()) {
                    for (SfuSession target : sessions) {
                        if (!target.equals(emiter)) {
                            List<Track> stopTracks = target.removeTracks(tracks);
                            RemoveTracksEvent removeTracks = new RemoveTracksEvent(stopTracks, emiter.getPeerId(), name);
                            sendToSession(removeTracks, target);
                        }
                    }
                    for (RoomListener listener : listeners) {
                        try {
                            listener.removeTracks(emiter, tracks);
                        } catch (Exception e) {
                            log.warn("Failed to notify listener " + listener + ", remove tracks.");
                        }
                    }

                }

                // leave then removes the session from the set, sends LeftEvent, notifies listeners
                // of left and closes the session.
                leave(emiter);
            }
        };
        // Stored before attaching so kickParticipant can later find and detach it.
        sessionListeners.put(session, sessionListener);
        session.addListener(sessionListener);
        // Session already carrying tracks decides now whether to announce; with null or no tracks
        // nothing happens here and onStable announces it later.
        if (session.getTracks() != null && !session.getTracks().isEmpty()) {
            List<Track> existing = new ArrayList<>();
            for (Track track : session.getTracks()) {
                // Only recvonly non-application tracks count as published media, the same test the
                // listener's announced flag uses.
                if (track.getDirection().equals(SdpDirection.recvonly) && !track.getMediaType().equals(MediaType.APPLICATION)) {
                    existing.add(track);
                }
            }
            if (!existing.isEmpty()) {
                // Announcing first puts the session in the set; distributeTracks with announced
                // false then gives it the existing routes and copies its tracks into the other
                // sessions.
                announceJoined(session);
                distributeTracks(existing, false, session);
            } else {
                // No published media but already stable: announce and hand over existing routes;
                // existing is empty, so nothing of this session is copied to others.
                if (stableAtJoin) {
                    announceJoined(session);
                    distributeTracks(existing, false, session);
                }
                // Set here whether or not the session was announced; when distributeTracks ran
                // just above it had already set the same kind of listener.
                session.getRemoteEndpoint().setListener(new MessageListener() {
                    @Override
                    public void onMessage(Object data) {
                        sendMessage(session, ((String) data));
                    }
                });
            }
        }
    }

    /**
     * Sends the joiner its own JoinedEvent separately because the broadcast runs before it is in
     * the set; sendTo does not catch, so a failed send to the joiner propagates before it is
     * added.
     */
    private void announceJoined(SfuSession emiter) {
        log.info(emiter.getPeerId() + " joined");
        broadcast(new JoinedEvent(emiter.getPeerId(), name));
        sendTo(new JoinedEvent(emiter.getPeerId(), name), emiter);
        for (RoomListener listener : listeners) {
            try {
                listener.joined(emiter);
            } catch (Exception e) {
                log.warn("Failed to notify listener " + listener + ", joined");
            }
        }
        // Built before the joiner is added, so the list names every announced participant except
        // the joiner.
        List<String> participants = new ArrayList<>(sessions.size());
        for (SfuSession session1 : sessions) {
            participants.add(session1.getPeerId());
        }
        ParticipantListEvent list = new ParticipantListEvent(participants, name);
        sendTo(list, emiter);
        // Added last; distributeTracks counts on the joiner already being in the set when it
        // checks for more than one session.
        sessions.add(emiter);
    }

    /**
     * Returns true in every case, as the one-time setup marks the session announced; the announced
     * argument only selects whether that setup runs. The second part copies remoteTracks into
     * every other session and clears that list, which is the caller's buffer.
     */
    private boolean distributeTracks(List<Track> remoteTracks, boolean announced, SfuSession emiter) {
        if (!announced) {
            emiter.getRemoteEndpoint().setListener(new MessageListener() {
                @Override
                public void onMessage(Object data) {
                    sendMessage(emiter, ((String) data));
                }
            });
            announced = true;
            // The set already includes the emitter, so more than one means another session may
            // have published. Example: A publishes stream sA with tracks a1,a2 and C arrives; the
            // grouping is {sA:[a1,a2]}, C.addTracks returns copies [c1,c2], routes a1→c1 and a2→c2
            // are added and C gets one AddTracksEvent naming A.
            if (sessions.size() > 1) {
                Map<String, List<Track>> streamRoutes = trackRegistry.groupTracksByStream();

                // Drops the emitter's own stream so it is never sent copies of its own tracks.
                streamRoutes.remove(emiter.getSessionId());

                for (Map.Entry<String, List<Track>> entry : streamRoutes.entrySet()) {

                    // Looks for the session owning the stream to name it in the events; a stream
                    // whose id matches no session in the set is skipped.
                    for (SfuSession source : sessions) {
                        TracksQualityInfo tracksQualityInfo = new TracksQualityInfo();
                        tracksQualityInfo.setNickName(source.getPeerId());
                        if (source.getSessionId().equals(entry.getKey())) {
                            List<Track> copies = emiter.addTracks(entry.getValue(), false);
                            // Copies are matched to sources by index, so addTracks must return one
                            // copy per input track in the same order.
                            for (int i = 0; i < entry.getValue().size(); i++) {
                                trackRegistry.addRoute(entry.getValue().get(i), copies.get(i), null);
                                tracksQualityInfo.addTrackQualityInfo(copies.get(i), trackRegistry.getSnapshot(entry.getValue().get(i)));
                            }
                            AddTracksEvent addTracks = new AddTracksEvent(copies, source.getPeerId(), name);
                            sendToSession(addTracks, emiter);
                            if (tracksQualityInfo.getTracks() != null && !tracksQualityInfo.getTracks().isEmpty()) {
                                sendToSession(new TrackQualityStateEvent(tracksQualityInfo, name), emiter);
                            }
                            break;
                        }
                    }
                }
                // One call with null and true follows all the per-stream additions made with
                // false.
                emiter.addTracks(null, true);
            }
        }
        if (!remoteTracks.isEmpty()) {
            for (SfuSession session : sessions) {
                if (!session.getSessionId().equals(emiter.getSessionId())) {
                    TracksQualityInfo tracksQualityInfo = new TracksQualityInfo();
                    tracksQualityInfo.setNickName(emiter.getPeerId());
                    for (Track track : remoteTracks) {
                        // A track that is not recvonly is only logged with a stack trace; it is
                        // still copied below.
                        if (!track.getDirection().equals(SdpDirection.recvonly)) {
                            log.error("Wrong remote track state ", new Exception());
                        }
                    }
                    // Copies are indexed like remoteTracks, as in the first part.
                    List<Track> copies = session.addTracks(remoteTracks, false);
                    AddTracksEvent addTracks = new AddTracksEvent(copies, emiter.getPeerId(), name);
                    sendToSession(addTracks, session);
                    for (int i = 0; i < remoteTracks.size(); i++) {
                        trackRegistry.addRoute(remoteTracks.get(i), copies.get(i), null);
                        tracksQualityInfo.addTrackQualityInfo(copies.get(i), trackRegistry.getSnapshot(remoteTracks.get(i)));
                    }
                    if (tracksQualityInfo.getTracks() != null && !tracksQualityInfo.getTracks().isEmpty()) {
                        sendToSession(new TrackQualityStateEvent(tracksQualityInfo, name), session);
                    }
                    session.addTracks(null, true);
                }
            }
            // Clearing the buffer keeps the next onStable from copying the same tracks again; on
            // the join path the list is local to join.
            remoteTracks.clear();
        }
        return announced;
    }


    @Override
    public synchronized void leave(SfuSession session) {
        log.info(session.getPeerId() + " left");
        if (sessions.remove(session)) {
            broadcast(new LeftEvent(session.getPeerId(), name));
            sendTo(new LeftEvent(session.getPeerId(), name), session);
        }
        for (RoomListener listener : listeners) {
            try {
                listener.left(session);
            } catch (Exception e) {
                log.warn("Failed to notify listener " + listener + ", left");
            }
        }
        session.close();
    }

    @Override
    public void kickParticipant(SfuSession session) {
        log.info(session.getPeerId() + " detaching");
        if (sessions.remove(session)) {
            //Remove tracks
            List<Track> tracks = trackRegistry.removeTracksOfStream(session.getSessionId());
            if (!tracks.isEmpty()) {
                for (SfuSession target : sessions) {
                    if (!target.equals(session)) {
                        List<Track> stopTracks = target.removeTracks(tracks);
                        RemoveTracksEvent removeTracks = new RemoveTracksEvent(stopTracks, session.getPeerId(), name);
                        sendToSession(removeTracks, target);
                    }
                }
                for (RoomListener listener : listeners) {
                    try {
                        listener.removeTracks(session, tracks);
                    } catch (Exception e) {
                        log.warn("Failed to notify listener " + listener + ", remove tracks.");
                    }
                }
            }

            session.removeTracks(trackRegistry.getTracks());


            // With the listener detached, a later close of the session no longer runs this room's
            // onClose cleanup or leave.
            SfuSessionListener sessionListener = sessionListeners.remove(session);
            if (sessionListener != null) {
                session.removeListener(sessionListener);
            }

            broadcast(new LeftEvent(session.getPeerId(), name));
            sendTo(new DetachedEvent(session.getPeerId(), name), session);
        }
        for (RoomListener listener : listeners) {
            try {
                listener.left(session);
            } catch (Exception e) {
                log.warn("Failed to notify listener " + listener + ", left");
            }
        }
    }

    @Override
    public void publish(SfuSession session, String trackId, String rid, String quality) {
        log.info("Change quality for session " + session.getSessionId() + " track " + trackId + " to quality " + rid + " tid " + quality);

        Track found = null;
        for (Track track : session.getMediaTracks()) {
            if (track.getId().equals(trackId)) {
                found = track;
                break;
            }
        }
        if (found == null) {
            log.error("Failed to find track " + trackId);
            return;
        }
        trackRegistry.changeTrackQuality(found.getId(), found, rid, quality);
    }

    @Override
    public void setMediaState(SfuSession session, String trackId, boolean paused) {
        log.info("Mute track " + session.getSessionId() + " track " + trackId + " mute " + paused);
        Track found = null;
        for (Track track : session.getMediaTracks()) {
            if (track.getId().equals(trackId)) {
                found = track;
                break;
            }
        }
        if (found == null) {
            log.error("Failed to find track " + trackId);
            return;
        }
        Track remoteTrack = trackRegistry.setRecordPaused(found.getId(), found, paused);
        if (remoteTrack != null) {
            String nickname = "";
            for (SfuSession sess : sessions) {
                if (sess.getSessionId().equals(remoteTrack.getSessionId())) {
                    nickname = sess.getPeerId();
                    break;
                }
            }
            broadcast(new MuteTracksEvent(remoteTrack, nickname, name));
        }
    }

    @Override
    public synchronized void removeParticipantById(String streamId) {
        SfuSession evicted = null;
        for (SfuSession session : sessions) {
            if (session.getSessionId().equals(streamId)) {
                evicted = session;
                break;
            }
        }

        if (evicted != null) {
            broadcast(new EvictedEvent(evicted.getPeerId(), name));
            sessions.remove(evicted);
        }
    }

    @Override
    public synchronized void close() {
        Iterator<SfuSession> iterator = sessions.iterator();
        while (iterator.hasNext()) {
            SfuSession item = iterator.next();

            broadcast(new EvictedEvent(item.getPeerId(), name));
            iterator.remove();

            item.close();
        }
    }

    @Override
    public void sendMessage(SfuSession sender, String message) {
        Message msg = new Message(sender.getPeerId(), message);
        sendExceptNickname(new MessageEvent(msg, name), sender.getPeerId());
    }

    @Override
    public void sendControl(SfuSession from, ControlMessage message) {
        if (!message.getBroadcast()) {
            SfuSession targetSession = null;
            for (SfuSession to : sessions) {
                if (to.getPeerId().equals(message.getTo())) {
                    targetSession = to;
                    break;
                }
            }
            if (targetSession == null) {
                log.warn("Failed to find session of control message recipient " + message.getTo());
            } else {
                sendToSession(new ControlMessageEvent(message, name), targetSession);
            }
        } else {
            sendExceptNickname(new ControlMessageEvent(message, name), from.getPeerId());
        }
    }

    @Override
    public LogProvider getConfig() {
        return context;
    }

    @Override
    public RoomStats getStats() {
        Map<String, List<Track>> streamRoutes = trackRegistry.groupTracksByStream();
        ArrayList<ParticipantStats> participantsStats = new ArrayList<>(sessions.size());
        for (SfuSession sess : sessions) {
            ParticipantStats stats = new ParticipantStats(sess.getPeerId(), new ArrayList<>(), new HashMap<>());
            participantsStats.add(stats);
            List<Track> trackList = sess.getMediaTracks();
            List<Track> tracksForStats = streamRoutes.get(sess.getSessionId());
            if (tracksForStats != null) {
                for (Track track : tracksForStats) {
                    trackList.remove(track);
                    stats.getOutgoingTracks().add(StatUtils.trackForStats(track));
                }
            }
            if (trackList != null) {
                for (Track track : trackList) {
                    if (!SdpDirection.inactive.equals(track.getDirection())) {
                        stats.getIncomingTracks().put(track.getId(), track.getValueSources().getString());
                    }
                }
            }
        }
        return new RoomStats(participantsStats);
    }

    @Override
    public String getRoomName() {
        return name;
    }

    @Override
    public String getRoomId() {
        // Null for a room created without a pin.
        return pin;
    }

    @Override
    public Boolean isRecording() {
        // The room records nothing itself; whether it is empty is getParticipantCount() == 0.
        return false;
    }

    @Override
    public int getParticipantCount() {
        return sessions.size();
    }

    @Override
    public SfuSession getParticipant(String peerId) {
        for (SfuSession session : sessions) {
            if (peerId.equals(session.getPeerId())) {
                return session;
            }
        }
        return null;
    }


    @Override
    public RouteManager getHistory() {
        return trackRegistry;
    }

    /**
     * Uses every member's local endpoint; a failed send is logged and the loop continues.
     */
    private void broadcast(AbstractRoomEvent event) {
        for (SfuSession session : sessions) {
            try {
                session.getLocalEndpoint().send(event);
            } catch (Exception e) {
                log.warn("Failed to send event " + event.getType() + " to " + session.getSessionId());
            }
        }
    }

    /**
     * No catch, unlike sendToSession: a send failure reaches the caller.
     */
    private void sendTo(AbstractRoomEvent event, SfuSession listener) {
        listener.getLocalEndpoint().send(event);
    }

    private void sendToSession(AbstractRoomEvent event, SfuSession target) {
        try {
            target.getLocalEndpoint().send(event);
        } catch (Exception e) {
            log.warn("Failed to send event " + event.getType() + " to " + target.getSessionId());
        }
    }

    /**
     * Like broadcast but skips sessions with the given peer id and logs the stack trace at debug
     * level.
     */
    private void broadcastExcept(AbstractRoomEvent event, String participantId) {
        for (SfuSession session : sessions) {
            if (session.getPeerId().equals(participantId)) {
                continue;
            }
            try {
                session.getLocalEndpoint().send(event);
            } catch (Exception e) {
                log.warn("Failed to send event " + event.getType() + " to " + session.getSessionId());
                if (log.isDebugEnabled()) {
                    log.debug("Trace", e);
                }
            }
        }
    }

    //Sends through the remote endpoint of every session except the one with the given nickname
    //Used for chat and control messages
    private void sendExceptNickname(AbstractRoomEvent event, String nickname) {
        for (SfuSession session : sessions) {
            if (session.getPeerId().equals(nickname)) {
                continue;
            }
            try {
                session.getRemoteEndpoint().send(event);
            } catch (Exception e) {
                log.warn("Failed to send event " + event.getType() + " to " + session.getSessionId());
            }
        }
    }

    /**
     * Exact, case-sensitive comparison against announced sessions only.
     */
    private boolean isNicknameFree(String nickname) {
        for (SfuSession session : sessions) {
            if (nickname.equals(session.getPeerId())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("Room{");
        builder.append("sessions=").append(sessions.size());
        builder.append(", name='").append(name).append('\'');
        builder.append(", pin='").append(pin).append('\'');
        builder.append('}');
        return builder.toString();
    }
}
