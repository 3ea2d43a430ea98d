/*
 * Tracks, for one connected client, the media streams it publishes and subscribes, each keyed by
 * media session id, and the rooms it has joined, keyed by room name. Adding or terminating a
 * published stream broadcasts a PUBLISHING or UNPUBLISHED status to every joined room, while
 * subscribing a Flash-player stream registers a callback stream and attaches an RTMP publisher to
 * it. Termination stops and removes the matching session in SessionManager, releases any Flash
 * resources and logs a TERMINATED stream event. close marks the client released, leaves every
 * room, and fails and terminates each tracked stream, notifying the callback handler once per
 * stream.
 */
package com.norvanix.server.client;

import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.media.PlayerType;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.session.SessionType;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.session.VideoSession;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SessionState;
import com.norvanix.sdk.client.AbstractWCSClient;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.server.room.Room;
import com.norvanix.server.client.handler.wcs4.media.MediaHandlerUtils;
import com.norvanix.server.commons.rmi.data.impl.RoomStatusEvent;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmfp.streams.StreamRegistry;
import com.norvanix.server.rtmp.connection.RtmpConnection;
import com.norvanix.server.rtmp.rtmp.server.RtmpStreamManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaWCSClient extends AbstractWCSClient {

    private static Logger log = LoggerFactory.getLogger("RtcMediaClient");

    /**
     * Streams in subscribe mode
     */
    private Map<String, Stream> subscribeStreamsMap = new ConcurrentHashMap<String, Stream>();
    /**
     * Each map has its own lock object, so publish, subscribe and room updates do not block each
     * other; holding the lock also keeps the multi-step scans below from seeing an entry vanish
     * between keySet and get.
     */
    private final Object subscribeStreamsSynch = new Object();
    /**
     * Streams in publish mode
     */
    private Map<String, Stream> publishStreamsMap = new ConcurrentHashMap<String, Stream>();
    private final Object publishStreamsSynch = new Object();
    /**
     * Rooms associated with client
     */
    private Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
    private final Object roomSynch = new Object();


    private static final String SUBSCRIBE_SEPARATOR = "-SUBSCRIBE-";

    public MediaWCSClient(ClientConfig config, MediaConfig mediaConfig, IClient client, String clientFingerprint)
            throws WCSClientInitializationException {
        // Passes false for initSessionManager, whereas MainWCSClient defaults it to true.
        super(config, mediaConfig, client, clientFingerprint, false);
    }

    public void addRoom(Room room) {
        synchronized (roomSynch) {
            // Keyed by room name, so adding a second room with the same name replaces the first
            // one.
            rooms.put(room.getName(), room);
        }
    }

    public Room removeRoom(String roomName) {
        synchronized (roomSynch) {
            // Returns the removed room, or null if no room had that name.
            return rooms.remove(roomName);
        }
    }

    public void addPublishStream(Stream publishStream) {
        synchronized (publishStreamsSynch) {
            // Keyed by media session id; a stream with an id already present replaces the earlier
            // entry.
            publishStreamsMap.put(publishStream.getMediaSessionId(), publishStream);
        }
        if (sessionDebugListener != null)
            sessionDebugListener.onPublishedSessionStarted(publishStream);
        // send PUBLISHING notification to rooms
        synchronized (roomSynch) {
            for (Room room : rooms.values()) {
                // Each event carries the room's name, this client's custom config and the
                // published stream's name, and is built with roomSynch held so the room set cannot
                // change mid-broadcast.
                RoomStatusEvent status = new RoomStatusEvent(room.getName(), "PUBLISHING", getClientConfig().getCustomConfig());
                status.setStreamName(publishStream.getName());
                room.broadcast(status);
            }
        }
    }

    public Set<Stream> getPublishStreams() {
        synchronized (publishStreamsSynch) {
            // Returns a new set, so callers can iterate without holding the lock and do not see
            // later additions or removals.
            return new HashSet<Stream>(publishStreamsMap.values());
        }
    }

    public boolean containsPublishStream(Stream stream) {
        synchronized (publishStreamsSynch) {
            // Membership is by media session id only, so a different Stream object with the same
            // id counts as contained.
            return publishStreamsMap.containsKey(stream.getMediaSessionId());
        }
    }

    public Stream findPublishStreamByName(String name) {
        synchronized (publishStreamsSynch) {
            // Linear scan by stream name returning the first match, or null; with duplicate names
            // which one wins depends on the map's iteration order, which is unspecified.
            for (String key : publishStreamsMap.keySet()) {
                if (name.equals(publishStreamsMap.get(key).getName())) {
                    return publishStreamsMap.get(key);
                }
            }
            return null;
        }
    }

    public Stream getPublishStreamById(String key) {
        synchronized (publishStreamsSynch) {
            // Matches on each stored stream's current media session id rather than the map key,
            // and returns null when none matches.
            for (String $key : publishStreamsMap.keySet()) {
                if (publishStreamsMap.get($key).getMediaSessionId()
                        .equals(key)) {
                    return publishStreamsMap.get($key);
                }
            }
            return null;
        }
    }

    public Stream getSubscribeStreamById(String key) {
        synchronized (subscribeStreamsSynch) {
            for (String $key : subscribeStreamsMap.keySet()) {
                if (subscribeStreamsMap.get($key).getMediaSessionId().equals(key)) {
                    return subscribeStreamsMap.get($key);
                }
            }
            return null;
        }
    }

    public void addSubscribeStream(Stream subscribeStream, MediaSession mediaSession) {
        synchronized (subscribeStreamsSynch) {
            // Same keying as the publish map: a repeated media session id replaces the earlier
            // subscriber entry.
            subscribeStreamsMap.put(subscribeStream.getMediaSessionId(), subscribeStream);
        }
        if (sessionDebugListener != null)
            sessionDebugListener.onSubscribedSessionStarted(subscribeStream);

        /*
         * Setup rtmp player
         */
        if (PlayerType.isFlash(subscribeStream.getMediaProvider())) {
            // Any failure in the Flash setup is logged and swallowed; the stream remains in the
            // subscribe map and the debug listener has already been told it started.
            try {
                // Attach callback stream to main stream
                StreamRegistry.getInstance().publish(getCallbackHandler().getCallbackStreamName(subscribeStream.getMediaSessionId()), null);
                // Bind rtmp publisher and collect media stream info
                RtmpStreamManager.getInstance().attach(getCallbackHandler().getCallbackStreamName(subscribeStream.getMediaSessionId()), new RtmpConnection())
                        .constructMetadata(mediaSession);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    public Set<Stream> getSubscribeStreams() {
        synchronized (subscribeStreamsSynch) {
            return new HashSet<Stream>(subscribeStreamsMap.values());
        }
    }

    public int getSubscribeStreamsSize() {
        synchronized (subscribeStreamsSynch) {
            return subscribeStreamsMap.size();
        }
    }

    public boolean containsSubscribeStream(Stream stream) {
        synchronized (subscribeStreamsSynch) {
            return subscribeStreamsMap.containsKey(stream.getMediaSessionId());
        }
    }

    public Stream findSubscribeStreamByName(String name) {
        synchronized (subscribeStreamsSynch) {
            for (String key : subscribeStreamsMap.keySet()) {
                if (name.equals(subscribeStreamsMap.get(key).getName())) {
                    return subscribeStreamsMap.get(key);
                }
            }
            return null;
        }
    }

    public void updateStreamStatus(Stream stream) {
        // Copies status and info onto the tracked stream with the same media session id, picked
        // from the publish or subscribe map by isPublished; unknown ids are ignored. A FAILED
        // status also terminates it, e.g. a published stream reported FAILED is stopped, removed
        // from the map and announced as UNPUBLISHED to every room.
        boolean isFailed = stream.getStatus().equals(StreamStatus.FAILED);
        if (stream.isPublished()) {
            Stream publishStream = getPublishStreamById(stream.getMediaSessionId());
            if (publishStream != null) {
                publishStream.setStatus(stream.getStatus());
                publishStream.setInfo(stream.getInfo());
                if (isFailed) {
                    terminatePublishStreamAndSession(publishStream);
                }
            }
        } else {
            Stream subscribeStream = getSubscribeStreamById(stream.getMediaSessionId());
            if (subscribeStream != null) {
                subscribeStream.setStatus(stream.getStatus());
                subscribeStream.setInfo(stream.getInfo());
                if (isFailed) {
                    terminateSubscribeSession(subscribeStream);
                }
            }
        }
    }

    @Override
    public void processStreamEvent(StreamEvent streamEvent) {
        String mediaSessionId = streamEvent.getMediaSessionId();
        MediaSession mediaSession = SessionManager.getInstance()
                .getSession(mediaSessionId);
        // Only sessions owned by this client are forwarded; events for unknown session ids or for
        // sessions owned by another client are dropped without logging.
        if (mediaSession != null && getClient().getClientId().equals(mediaSession.getOwner())) {
            log.info("processStreamEvent " + streamEvent);
            try {
                mediaSession.getMediaClient().processStreamEvent(streamEvent);
            } catch (Throwable t) {
                log.error("Failed to process stream event for media session id " + mediaSession.getId()
                        + " stream name " + mediaSession.getStream().getName());
            }
        }
    }

    public Stream terminatePublishStreamAndSession(Stream stream) {
        // Session cleanup runs before the map removal and the UNPUBLISHED broadcast; the broadcast
        // goes out even when the stream was not tracked, and the return value is the removed entry
        // or null.
        internalTerminatePublishStreamAndSession(stream);

        Stream publishStream;
        synchronized (publishStreamsSynch) {
            publishStream = publishStreamsMap.remove(stream.getMediaSessionId());
        }
        if (sessionDebugListener != null)
            sessionDebugListener.onPublishedSessionStopped(stream);
        synchronized (roomSynch) {
            for (Room room : rooms.values()) {
                RoomStatusEvent status = new RoomStatusEvent(room.getName(), "UNPUBLISHED", getClientConfig().getCustomConfig());
                status.setStreamName(stream.getName());
                room.broadcast(status);
            }
        }
        return publishStream;
    }

    private void internalTerminatePublishStreamAndSession(Stream stream) {
        String mediaSessionId = stream.getMediaSessionId();
        MediaSession mediaSession = SessionManager.getInstance()
                .getSession(mediaSessionId);
        if (mediaSession != null) {
            // Only the owning client stops and removes the session; a session owned by another
            // client stays in SessionManager, though Flash cleanup and the TERMINATED log below
            // still run.
            if (getClient().getClientId().equals(mediaSession.getOwner())) {
                log.info("Stop media session " + mediaSessionId);
                try {
                    mediaSession.stop();
                } catch (Throwable e) {
                    // A failing stop is logged and the session is still removed on the next line
                    // so it is not left registered.
                    log.error("Failed to stop media session id " + mediaSession.getId() + " stream name " + mediaSession.getStream().getName() + ", remove it from sessions to prevent leak.");
                }
                SessionManager.getInstance().removeSession(mediaSessionId);
            }

            /*
             * Release RtmpConnection from FlashStream
             */
            if (PlayerType.isFlash(stream.getMediaProvider())) {
                try {
                    // Published Flash streams are released by the stream's own name, whereas
                    // subscriber cleanup uses the callback stream name derived from the session
                    // id.
                    StreamRegistry.getInstance().unpublish(stream.getName());
                    RtmpStreamManager.getInstance().remove(stream.getName());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (log.isDebugEnabled())
                log.debug("removed publish session " + mediaSessionId);

            MediaHandlerUtils.logStreamStatus(stream, mediaSession);
            // The event detail joins status, info and description with '|', giving text of the
            // form <status>|<info>|<description>.
            RemoteEventLogger
                    .getInstance()
                    .logStreamEvent(
                            stream,
                            SessionState.TERMINATED,
                            stream.getStatus() + "|" + stream.getInfo() + "|"
                                    + stream.getDescription());
        }
    }

    public Stream terminateSubscribeSession(Stream stream) {
        // Unlike publish termination, no room broadcast is sent; returns the removed entry, or
        // null if it was not tracked.
        internalTerminateSubscribeSession(stream);

        Stream subscribeStream;
        synchronized (subscribeStreamsSynch) {
            subscribeStream = subscribeStreamsMap.remove(stream.getMediaSessionId());
        }
        if (sessionDebugListener != null)
            sessionDebugListener.onSubscribedSessionStopped(stream);
        return subscribeStream;
    }

    public void reset(String mediaSessionId) {
        // Drops this session id's entries from the deltaTimes and videoSent collections.
        deltaTimes.remove(mediaSessionId);
        videoSent.remove(mediaSessionId);
    }

    private void internalTerminateSubscribeSession(Stream stream) {
        SessionManager sessionManager = SessionManager.getInstance();
        String mediaSessionId = stream.getMediaSessionId();
        // The session is removed from SessionManager before it is stopped and without any owner
        // check, unlike the publish path; an id with no session skips all cleanup below.
        MediaSession mediaSession = sessionManager.removeSession(mediaSessionId);
        if (mediaSession != null) {
            MediaSession publishSession;
            mediaSession.stop();
            // Finds the publisher by the subscribed stream's name so this subscriber can be
            // detached from the publisher's media client; with no live publisher nothing is
            // detached.
            publishSession = SessionManager.getInstance().findPublishedByStreamName(mediaSession.getStream().getName());
            // clean subscriber's info from originator's session
            if (publishSession != null) {
                if (publishSession.isSipCall()) { // in case of SIP call clean info in the secondary client
                    if (publishSession.getSecondaryMediaClient() != null) {
                        publishSession.getSecondaryMediaClient().removeMediaSession(mediaSession);
                    }
                } else {
                    publishSession.getMediaClient().removeMediaSession(mediaSession);
                }
            }

            /*
             * Close rtmp player connection
             */
            if (PlayerType.isFlash(stream.getMediaProvider())) {
                try {
                    // Same callback stream name that addSubscribeStream registered and attached,
                    // so both the registry entry and the RTMP stream are released.
                    String callbackStreamName = getCallbackHandler().getCallbackStreamName(stream.getMediaSessionId());
                    StreamRegistry.getInstance().unpublish(callbackStreamName);
                    RtmpStreamManager.getInstance().remove(callbackStreamName);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (log.isDebugEnabled())
                log.debug("removed subscribe session " + mediaSessionId);

            MediaHandlerUtils.logStreamStatus(stream, mediaSession);
            RemoteEventLogger.getInstance().logStreamEvent(stream,
                    SessionState.TERMINATED,
                    stream.getStatus() + "|" + stream.getInfo() + "|"
                            + stream.getDescription());
        }
    }

    public void close() {
        // Marks the client released first, then removes it from every room; the rooms map itself
        // is left as is.
        setReleased(true);
        synchronized (roomSynch) {
            for (Room room : rooms.values()) {
                room.removeClient(this);
            }
        }

        // terminate publish streams of disconnected session
        for (String key : publishStreamsMap.keySet()) {
            // Each stream is marked FAILED with a disconnect reason before termination, so both
            // the TERMINATED log and the client notification carry that reason; unlike
            // terminatePublishStreamAndSession, no UNPUBLISHED broadcast or debug-listener call is
            // made here.
            Stream stream = publishStreamsMap.get(key);
            stream.setStatus(StreamStatus.FAILED);
            stream.setInfo("Stopped by session disconnect");
            internalTerminatePublishStreamAndSession(stream);
            publishStreamsMap.remove(key);
            /*
             * Notify client about stream status
             */
            this.getCallbackHandler().notifyStreamStatusEvent(stream);
        }

        // terminate subscribe streams of disconnected session
        for (String key : subscribeStreamsMap.keySet()) {
            // Same teardown for subscribers: marked FAILED, session terminated and removed, then
            // the client is notified of the final status.
            Stream stream = subscribeStreamsMap.get(key);
            stream.setStatus(StreamStatus.FAILED);
            stream.setInfo("Stopped by session disconnect");
            internalTerminateSubscribeSession(stream);
            subscribeStreamsMap.remove(key);
            /*
             * Notify client about stream status
             */
            this.getCallbackHandler().notifyStreamStatusEvent(stream);
        }
    }

    @Override
    public void notifyControlPacket(RtcpPacket vp) {
        // RTCP control packets are not handled by this client; they only produce a debug line.
        if (log.isDebugEnabled()) {
            log.debug("notifyControlPacket called, do nothing");
        }
    }

    public void requestFIR(Stream stream, MediaSession subscribeMediaSession) {
        VideoSession actualVideoSession;
        // Looks for the publisher's video session first by the stream's session id, then by
        // published stream name; if found, sends a PLI feedback request, otherwise logs that the
        // FIR failed.
        log.info("requestFIR sessionId " + stream.getMediaSessionId());
        actualVideoSession = getVideoSessionById(stream.getMediaSessionId(), SessionType.PUBLISH);
        if (actualVideoSession == null) {
            if (log.isDebugEnabled()) {
                log.debug("Looking for media session by name " + stream.getName());
            }
            MediaSession mediaSession = SessionManager.getInstance().findPublishedByStreamName(stream.getName());
            if (mediaSession != null) {
                actualVideoSession = mediaSession.getVideoSession();
            }
        }
        if (actualVideoSession != null) {
            actualVideoSession.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
            log.info("requestFIR message sent to session id " + actualVideoSession.getId());
            byte[] extradata = actualVideoSession.getRtpVideoPlayer().getVideoConfig().getExtradata();
            // Empty extradata or no subscriber session means only the PLI is sent; otherwise the
            // extradata is handed to the publisher's media client together with the subscriber
            // streamer's video config.
            if (extradata.length > 0 && subscribeMediaSession != null) {
                log.info("actualVideoSession has codec extra data");
                VideoSession videoSession = subscribeMediaSession.getVideoSession();
                if (videoSession != null) {
                    log.info("requestFIR Set H264 extra data " + HexUtil.toHex(extradata));
                    actualVideoSession.getMediaSession().getMediaClient().setH264CodecExtraData(extradata,
                            videoSession.getRtpVideoStreamer().getVideoConfig());
                }
            }
        } else {
            log.info("Failed to send FIR!");
        }
    }

    private VideoSession getVideoSessionById(String sessionId, SessionType direction) {
        // Returns null when no session has this id or that session has no video session.
        MediaSession publishMediaSession = null;
        VideoSession videoSession = null;
        // Find publish session by id
        MediaSession publishMediaSession1 = SessionManager.getInstance().getSession(sessionId);
        if (publishMediaSession1 != null) {
            publishMediaSession = publishMediaSession1;
        }
        if (publishMediaSession != null) {
            if (publishMediaSession.getVideoSession() != null) {
                videoSession = publishMediaSession.getVideoSession();
            }
        }
        return videoSession;
    }

    public void notifyRtspError(String errorDescription) {
        // Forwards the error text to the remote client as a call named notifyRtspError.
        getClient().call("notifyRtspError", errorDescription);
    }

    @Override
    public void notifyAudioTime(TimePair tp) {
        //dont require processing
    }

    @Override
    public void notifyVideoTime(TimePair tp) {
        //dont require processing
    }
}
