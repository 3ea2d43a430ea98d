/*
 * Implements a room where each session's published tracks are registered in a route registry and
 * copied into every other member, with join, leave, evict, chat and quality events pushed to
 * session handlers. join checks the pin and unique stream name, broadcasts to members already
 * present, then attaches a per-session listener and adds the session to the set. That listener
 * drives the media: added tracks stay pending until the next stable event. On its first stable
 * event a session receives copies of existing publishers, and on each stable event its pending
 * tracks are copied to everyone else. Track removal and disposal undo the copies and notify the
 * others.
 */
package com.norvanix.sfu.room;

import com.norvanix.routing.logging.LogProvider;
import com.norvanix.routing.session.Session;
import com.norvanix.routing.session.SessionListener;
import com.norvanix.routing.session.SessionState;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.routing.table.DefaultRouteRegistry;
import com.norvanix.routing.table.Route;
import com.norvanix.routing.table.RouteListener;
import com.norvanix.routing.table.RouteRegistry;
import com.norvanix.rtsp.exception.RtspException;
import com.norvanix.rtsp.message.AddTracksMessage;
import com.norvanix.rtsp.message.ClientInfoMessage;
import com.norvanix.rtsp.message.EvictedMessage;
import com.norvanix.rtsp.message.JoinedMessage;
import com.norvanix.rtsp.message.LeftMessage;
import com.norvanix.rtsp.message.Message;
import com.norvanix.rtsp.message.RemoveTracksMessage;
import com.norvanix.rtsp.message.TrackQualityMessage;
import com.norvanix.rtsp.message.model.ClientInfo;
import com.norvanix.rtsp.message.model.ParticipantInfo;
import com.norvanix.sfu.model.StreamDescriptor;
import com.norvanix.sfu.model.StreamList;
import com.norvanix.sfu.model.TrackFactory;
import com.norvanix.track.model.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomImpl implements Room {

    /**
     * Class-wide logger, used only for room creation; per-room events go through logger, which
     * comes from this room's own LogProvider.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RoomImpl.class);

    private final Logger logger;
    /**
     * Concurrent set because listener callbacks, changeQuality, sendMessage and getState iterate
     * it without the room lock; iteration is weakly consistent and does not throw
     * ConcurrentModificationException.
     */
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final String name;
    private final LogProvider logProvider;
    /**
     * A null pin admits anyone; otherwise join requires an exact match.
     */
    private final String pin;
    /**
     * Routes from each published source track to the copies made for other sessions, grouped by
     * the owning session's id.
     */
    private final RouteRegistry mediaRouter;

    public RoomImpl(String name, String pin) {
        this.name = name;
        this.pin = pin;
        this.logProvider = LogProvider.createDefault(name);
        this.logger = logProvider.getLogger(RoomImpl.class);
        this.mediaRouter = new DefaultRouteRegistry(logProvider);
        LOG.info("Created room with name " + this.name);
    }

    @Override
    public synchronized void join(Session newSession, String pin) throws RtspException {
        // With a pin set, a null or different pin is rejected, since equals is called on the
        // stored pin.
        if (this.pin != null && !this.pin.equals(pin)) throw new RtspException("Wrong pin");
        // Stream names stay unique among members, which sendToOthers relies on to skip only the
        // sender.
        if (!isNicknameFree(newSession.getStreamName())) {
            throw new RtspException("Nickname unavailable");
        }

        logger.info(newSession.getStreamName() + " joined");
        // Sent before the new session is added to the set, so only members already present receive
        // it.
        broadcast(new JoinedMessage(newSession.getStreamName()));
        newSession.addListener(new SessionListener() {
            // processed makes the catch-up copy of existing publishers run on the first stable
            // event only; pendingTracks buffers this session's tracks added since the last stable
            // event.
            private boolean processed = false;
            private List<Track> pendingTracks = new ArrayList<>();

            @Override
            public void onTracksAdded(Session session, List<Track> tracks) {

                for (Track track : tracks) {

                    // The source is registered with no target; copies are routed to it in
                    // onStable. Only quality changes are acted on: the result goes to every other
                    // session holding a track with the same id as this source.
                    mediaRouter.addRoute(track, null, new RouteListener() {
                        @Override
                        public void onRouteAdded(Route route) {

                        }

                        @Override
                        public void onRouteRemoved(Route route) {

                        }

                        @Override
                        public void onQualityChanged(Route route, String trackId, boolean success) {
                            for (Session otherSession : sessions) {
                                if (otherSession.equals(session)) continue;
                                Track otherTrack = null;
                                for (Track t : otherSession.getTracks()) {
                                    if (t.getId().equals(track.getId())) {
                                        otherTrack = t;
                                        break;
                                    }
                                }
                                if (otherTrack != null) {
                                    TrackQualityMessage message = new TrackQualityMessage(otherTrack, session.getStreamName(), trackId, success);
                                    sendTo(message, otherSession);
                                }
                            }
                        }
                    });
                }
                // Buffered until the next onStable call, which copies them to the other members.
                pendingTracks.addAll(tracks);
            }

            @Override
            public void onTracksRemoved(Session session, List<Track> tracks) {
                for (Track track : tracks) {
                    // Clears each source's target before the other members drop their copies
                    // below.
                    mediaRouter.setRouteTarget(track, null);
                }

                for (Session otherSession : sessions) {
                    if (otherSession.getId().equals(session.getId())) continue;
                    // Each member is told about exactly what its removeTracks call returned.
                    List<Track> removed = otherSession.removeTracks(tracks);
                    RemoveTracksMessage message = new RemoveTracksMessage(removed, session.getStreamName());
                    sendTo(message, otherSession);
                }
            }

            @Override
            public void onStateChanged(Session session, SessionState state) {

            }

            @Override
            public void onStable(Session session) {
                if (!processed) {
                    processed = true;
                    // With one or no member there is no other publisher to copy into this session.
                    if (sessions.size() > 1) {
                        // Maps owner session id to that owner's source tracks.
                        Map<String, List<Track>> groupedTracks = mediaRouter.groupTracksByOwner();
                        // нет смысла копировать треки в эту сессию, у нее свои и так уже уехали
                        groupedTracks.remove(session.getId());
                        for (Map.Entry<String, List<Track>> entry : groupedTracks.entrySet()) {
                            // The owner is found by id among current members; an entry whose owner
                            // is no longer in the set is skipped.
                            for (Session otherSession : sessions) {
                                ParticipantInfo participant = new ParticipantInfo();
                                participant.setParticipantId(otherSession.getStreamName());
                                if (otherSession.getId().equals(entry.getKey())) {
                                    // The copies are assumed to come back in input order, so
                                    // added.get(i) pairs with entry.getValue().get(i); a shorter
                                    // result would throw IndexOutOfBoundsException.
                                    List<Track> added = session.addTracks(entry.getValue(), false);
                                    for (int i = 0; i < entry.getValue().size(); i++) {
                                        // Routes the source to this session's copy; the route info
                                        // read just after goes into the quality snapshot.
                                        mediaRouter.addRoute(entry.getValue().get(i), added.get(i), null);

                                        participant.addStream(added.get(i), mediaRouter.getRouteInfo(entry.getValue().get(i)));
                                    }
                                    AddTracksMessage message = new AddTracksMessage(added, otherSession.getStreamName());
                                    sendTo(message, session);
                                    // The quality snapshot is sent only when at least one stream
                                    // was recorded.
                                    if (participant.getStreams() != null && !participant.getStreams().isEmpty()) {
                                        TrackQualityMessage qm = new TrackQualityMessage(participant);
                                        sendTo(qm, session);
                                    }
                                    break;
                                }
                            }
                        }
                        // Every owner's batch is added with false, then one call with null and
                        // true follows; the outgoing loop below uses the same pattern per
                        // recipient.
                        session.addTracks(null, true);
                    }
                }

                if (pendingTracks.isEmpty()) return;
                for (Session otherSession : sessions) {
                    if (otherSession.getId().equals(session.getId())) continue;
                    ParticipantInfo participant = new ParticipantInfo();
                    participant.setParticipantId(session.getStreamName());
                    for (Track track : pendingTracks) {
                        // Each pending source is expected to be locally recvonly; a mismatch is
                        // only logged with a stack trace and the track is still forwarded.
                        if (!track.getLocalState().equals(SdpDirection.recvonly)) {
                            logger.error("Wrong remote track state ", new Exception());
                        }
                    }
                    // Same order contract as above: for pending audio and video, list.get(0) and
                    // list.get(1) are their copies in that member.
                    List<Track> list = otherSession.addTracks(pendingTracks, false);

                    AddTracksMessage message = new AddTracksMessage(list, session.getStreamName());
                    sendTo(message, otherSession);
                    for (int i = 0; i < pendingTracks.size(); i++) {
                        mediaRouter.addRoute(pendingTracks.get(i), list.get(i), null);

                        participant.addStream(list.get(i), mediaRouter.getRouteInfo(pendingTracks.get(i)));
                    }
                    if (participant.getStreams() != null && !participant.getStreams().isEmpty()) {
                        TrackQualityMessage qm = new TrackQualityMessage(participant);
                        sendTo(qm, otherSession);
                    }
                    otherSession.addTracks(null, true);
                }
                // Cleared so the next stable event forwards only tracks added after this one.
                pendingTracks.clear();
            }

            @Override
            public void onDisposed(Session session) {
                // Drops every route owned by this session and returns its source tracks, whose
                // copies are then removed from all other members.
                List<Track> removedTracks = mediaRouter.removeTracksByOwner(session.getId());
                if (!removedTracks.isEmpty()) {
                    for (Session otherSession : sessions) {
                        if (otherSession.equals(session)) continue;
                        List<Track> removed = otherSession.removeTracks(removedTracks);
                        RemoveTracksMessage message = new RemoveTracksMessage(removed, session.getStreamName());
                        sendTo(message, otherSession);
                    }
                }

                // Runs after the copies are removed; if the session already left or was kicked,
                // leave sends no second LeftMessage.
                leave(session);
            }

        });

        // Added only after Joined was broadcast and the listener attached.
        sessions.add(newSession);
    }

    @Override
    public synchronized void leave(Session session) {
        logger.info(session.getStreamName() + " left");
        // remove returns false if the session already left or was kicked, which suppresses a
        // duplicate LeftMessage; the leaving session is out of the set before the broadcast and
        // does not get it.
        if (sessions.remove(session)) {
            broadcast(new LeftMessage(session.getStreamName()));
        }
    }

    @Override
    public void changeQuality(Session owner, String originalTrackId, String mid, String tid) {
        logger.info("Change quality for session " + owner.getId() + " track " + originalTrackId + " to quality " + mid + " tid " + tid);

        Track source = null;
        // The id must match one of the owner's own tracks; otherwise the request is logged and
        // dropped.
        for (Track t : owner.getTracks()) {
            if (t.getId().equals(originalTrackId)) {
                source = t;
                break;
            }
        }
        if (source == null) {
            logger.error("Failed to find track " + originalTrackId);
            return;
        }
        // mid and tid pass through unchanged; the outcome comes back through the RouteListener
        // registered in onTracksAdded.
        mediaRouter.changeQuality(source.getId(), source, mid, tid);
    }

    @Override
    public synchronized void kick(String sessionId) {
        Session toKick = null;
        for (Session session : sessions) {
            if (session.getId().equals(sessionId)) {
                toKick = session;
                break;
            }
        }
        if (toKick != null) {
            // Broadcast happens before removal, so the evicted session also gets the
            // EvictedMessage; the session is only removed from the set, not disposed.
            broadcast(new EvictedMessage(toKick.getStreamName()));
            sessions.remove(toKick);
        }
    }

    @Override
    public synchronized void close() {
    }

    @Override
    public void sendMessage(Session session, String text) {
        ClientInfoMessage message = new ClientInfoMessage(new ClientInfo(session.getStreamName(), text));
        // Excludes by stream name; since names are unique, only the sender is skipped.
        sendToOthers(message, session.getStreamName());
    }

    @Override
    public LogProvider getLogProvider() {
        return logProvider;
    }

    @Override
    public StreamList getState() {
        Map<String, List<Track>> groupedTracks = mediaRouter.groupTracksByOwner();

        ArrayList<StreamDescriptor> streams = new ArrayList<>(sessions.size());
        for (Session session : sessions) {
            StreamDescriptor descriptor = new StreamDescriptor(session.getStreamName(), new ArrayList<>(), new HashMap<>());
            streams.add(descriptor);
            // tracks of this session
            List<Track> ownerTracks = session.getTracks();
            // These are this session's own published sources from the registry, keyed by its id.
            List<Track> otherTracks = groupedTracks.get(session.getId());
            if (otherTracks != null) {
                for (Track track : otherTracks) {
                    // Removing the registered sources leaves ownerTracks with the remaining
                    // tracks, whose stats are collected below.
                    ownerTracks.remove(track);
                    descriptor.getTracks().add(TrackFactory.createTrack(track));
                }
            }
            if (ownerTracks != null) {
                for (Track track : ownerTracks) {
                    // Inactive tracks are skipped; each other track adds its receive-stats summary
                    // under its track id.
                    if (!SdpDirection.inactive.equals(track.getLocalState()) ) {
                        descriptor.getCustom().put(track.getId(), track.getRecvStats().getSummary());
                    }
                }
            }

        }
        return new StreamList(streams);
    }

    /**
     * Every send path catches handler exceptions per recipient and only logs a warning, so one
     * failing session does not stop delivery to the rest or abort the room operation.
     */
    private void broadcast(Message message) {
        for (Session session : sessions) {
            try {
                session.getHandler().accept(message);
            } catch (Exception e) {
                logger.warn("Failed to send event " + message.getType() + " to " + session.getId());
            }
        }
    }

    private void sendTo(Message message, Session recipient) {
        try {
            recipient.getHandler().accept(message);
        } catch (Exception e) {
            logger.warn("Failed to send event " + message.getType() + " to " + recipient.getId());
        }
    }

    private void sendToOthers(Message message, String except) {
        for (Session session : sessions) {
            if (!session.getStreamName().equals(except)){
                try {
                    session.getHandler().accept(message);
                } catch (Exception e) {
                    logger.warn("Failed to send event " + message.getType() + " to " + session.getId());
                }
            }
        }
    }


    /**
     * Linear scan of current members with exact, case-sensitive comparison.
     */
    private boolean isNicknameFree(String nickname) {
        for (Session s : sessions) {
            if (nickname.equals(s.getStreamName())) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Room{");
        sb.append("sessions=").append(sessions.size());
        sb.append(", name='").append(name).append('\'');
        sb.append(", pin='").append(pin).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
