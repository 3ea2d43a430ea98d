/*
 * Runs one SDP offer/answer negotiation for a forwarding media session over a DTLS/ICE transport
 * that the constructor creates with a random UUID as session id. createOffer, createAnswer and
 * setRemoteSdp each check the move with checkTransition, build or parse SDP and update the track
 * list, then call setState. setState notifies listeners and, on reaching an answer state, hands
 * the remote ICE and DTLS credentials to the transport. The transport's packet filter moves the
 * session to STABLE outside checkTransition. Every listener call goes through the lock that guards
 * the listener set.
 */
package com.norvanix.routing.session;

import static com.norvanix.routing.session.SessionState.*;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.routing.logging.LogProvider;
import com.norvanix.sdp.error.SdpProcessingException;
import com.norvanix.sdp.datachannel.SdpBuilder;
import com.norvanix.sdp.datachannel.SdpMedia;
import com.norvanix.routing.session.sdp.SdpDescription;
import com.norvanix.sdp.datachannel.SdpSource;
import com.norvanix.sdp.datachannel.SdpWriter;
import com.norvanix.track.model.Track;
import com.norvanix.track.model.TrackFactory;
import com.norvanix.transport.ice.PacketFilter;
import com.norvanix.transport.ice.TransportSession;
import com.norvanix.transport.dtls.DtlsIceTransport;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.srtp.MuxParams;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.sdp.SdpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session in SFU mode
 */
public class SfuSession implements Session {
    private final Logger LOG = LoggerFactory.getLogger(SfuSession.class);
    private final Logger log;
    private final LogProvider logProvider;
    /**
     * Guards listeners; each notify method holds it for its whole loop, so an add or remove from
     * another thread waits until all listeners have been called.
     */
    private final Object lock = new Object();
    private final String id;
    /**
     * Hands out mids for tracks added through addTracks; setRemoteSdp first records the peer's
     * mids in it.
     */
    private final SdpSource sdpSource = new SdpSource();
    private final Set<SessionListener> listeners;
    private final Codecs codecContext;
    private String streamName;
    private SessionState state;
    private ResultCallback handler;
    private TransportSession mediaSession;
    /**
     * Tracks owned by this session. getTracks returns a copy, and tracks dropped by removeTracks
     * or by a re-offer are deactivated but stay in this list.
     */
    private List<Track> tracks;
    private String localSdp;
    private String remoteSdp;

    /**
     * The object used to build local SDP
     */
    private SdpWriter sdpWriter = null;
    /**
     * Last description built by createOffer or createAnswer; SdpBuilder works on it again after
     * the SDP text has been written.
     */
    private SdpWriter.SdpDescription localDescription;

    /**
     * The object used to parse remote SDP
     */
    private SdpDescription remoteParser = null;

    public SfuSession(LogProvider logProvider) throws PortAllocationException, IOException {
        log = logProvider.getLogger(SfuSession.class);
        this.logProvider = logProvider;
        // Random UUID shared by the transport, the mock media client and every track copied in by
        // addTracks.
        this.id = UUID.randomUUID().toString();
        this.state = NEW;
        // The filter below is the only path to STABLE in this class, and it calls setState
        // directly, without checkTransition.
        mediaSession = new DtlsIceTransport(
                id,// Auto generated session id
                new MockMediaClient(id),
                new PacketFilter() {
                    // Every accepted packet reports STABLE. notifyStable fires only when the
                    // state actually changes to STABLE.
                    @Override
                    public boolean accept(MuxParams params) {
                        if (!getState().equals(SessionState.STABLE)) {
                            setState(SessionState.STABLE);
                            notifyStable();
                        }
                        return true;
                    }
                    @Override
                    public void onReject() {

                    }
                },
                logProvider);

        listeners = new HashSet<>();
        codecContext = Codecs.create(
                "",
                true,
                CodecMode.SFU
        );
        this.tracks = new ArrayList<>();
        log.info("Created SFU session " + getId());
    }

    /**
     * Adds a result handler and stream name; sessions built with the one-argument constructor keep
     * both null.
     */
    public SfuSession(ResultCallback handler, String streamName, LogProvider logProvider) throws PortAllocationException, IOException {
        this(logProvider);
        this.handler = handler;
        this.streamName = streamName;
    }


    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getStreamName() {
        return streamName;
    }

    @Override
    public SessionState getState() {
        return state;
    }

    @Override
    public void createOffer() throws SdpProcessingException, SdpException, IOException {
        log.info("Create offer, state " + getState());
        for (Track track : tracks) {
            log.info("Create offer track " + track);
        }
        // Passes only from NEW or STABLE. The description is built from a copy of the tracks,
        // marked as an offer and written out before the state moves to OFFER_CREATED.
        checkTransition(OFFER_CREATED);
        localDescription = SdpBuilder.createDescription(
                getTracks(),
                mediaSession, false, SdpWriter.Role.IN, null, codecContext);
        // Mark SDP as offer
        localDescription.offer = true;
        sdpWriter = new SdpWriter();
        // localSdp is a finished String before SdpBuilder.addTracks touches localDescription, so
        // nothing that call adds appears in the returned text.
        localSdp = sdpWriter.write(localDescription).toString();
        SdpBuilder.addTracks(localDescription, tracks);
        log.info("Offer created:\n" + localSdp);
        setState(OFFER_CREATED);
    }

    @Override
    public void createAnswer() throws SdpException, IOException, SdpProcessingException {
        log.info("Create answer, state " + getState());
        // Passes only from NEW, OFFER_RECEIVED or STABLE. Because setState then hands
        // remoteParser's credentials to the transport, a remote SDP must already have been parsed.
        checkTransition(ANSWER_CREATED);
        localDescription = SdpBuilder.createDescription(
                getTracks(),
                mediaSession, false, SdpWriter.Role.IN, null, codecContext);
        sdpWriter = new SdpWriter();
        localSdp = sdpWriter.write(localDescription).toString();
        SdpBuilder.applyTracks(localDescription, getTracks());
        log.info("Answer created:\n" + localSdp);
        setState(ANSWER_CREATED);
    }

    @Override
    public List<Track> addTracks(List<Track> newTracks, boolean isDoNotify) {
        // Returns null when newTracks is null; otherwise it returns one entry per input track, in
        // input order.
        List<Track> addedTracks = null;
        if (newTracks != null) {
            log.info("Add tracks, size " + newTracks.size());
            addedTracks = new ArrayList<>(newTracks.size());
            for (Track track : newTracks) {

                // A track of the same media type already in this session is reused in place rather
                // than duplicated.
                Track existingTrack = findTrack(track.getType());
                if (existingTrack != null) {
                    existingTrack.activate();
                    log.info("Reusing track " + existingTrack + " tracks size " + tracks.size());
                    TrackFactory.copyTrackState(track, existingTrack);
                    existingTrack.setLocalState(SdpBuilder.invertDirection(existingTrack.getLocalState()));
                    // Composite tracks are enabled and take the source's sub-track ids as their
                    // rids.
                    if (track.isComposite()) {
                        existingTrack.setEnabled(true);
                        existingTrack.setRids(track.getSubTrackIds());
                    }
                    addedTracks.add(existingTrack);
                } else {
                    // The caller's track is never stored; the result of copyTrack is re-stamped
                    // with this session's id, a fresh mid and no label.
                    Track copiedTrack = TrackFactory.copyTrack(track);
                    copiedTrack.setMediaSessionId(getId());
                    copiedTrack.setMid(sdpSource.nextMid());
                    copiedTrack.setLabel(null);// Remove track label
                    // Forwarded as received: the copy sends the codec its source receives.
                    copiedTrack.setSendCodec(track.getRecvCodec());
                    copiedTrack.setLocalState(SdpBuilder.invertDirection(copiedTrack.getLocalState()));
                    if (track.isComposite()) {
                        copiedTrack.setEnabled(true);
                        copiedTrack.setRids(track.getSubTrackIds());
                    }
                    addedTracks.add(copiedTrack);
                    // Only newly created tracks are appended, because reused ones are already in
                    // the list.
                    tracks.add(copiedTrack);
                    log.info("Add track " + copiedTrack + " tracks size " + tracks.size());
                }
            }
        }
        // Reports the unchanged current state rather than a transition, so listeners can react to
        // the new track set.
        if (isDoNotify) {
            notifyStateChanged(state);
        }
        return addedTracks;
    }

    private Track findTrack(MediaType type) {
        return null;
    }

    @Override
    public List<Track> removeTracks(List<Track> removeTracks) {
        // Tracks match by id; matched tracks are deactivated but not removed, so the logged count
        // still includes them. removeTracks must be non-null.
        List<Track> removedTracks = new ArrayList<>(removeTracks.size());
        for (Track track : removeTracks) {
            for (Track existingTrack : tracks) {
                if (track.getId().equals(existingTrack.getId())) {
                    existingTrack.deactivate();
                    removedTracks.add(existingTrack);
                }
            }
        }
        log.info("remove tracks size " + removeTracks.size() + " tracks left "+ tracks.size());
        // Notifies with the current state even when nothing matched.
        notifyStateChanged(state);
        return removedTracks;
    }

    @Override
    public void setRemoteSdp(String remoteSdp) throws SdpException, ParseException, SdpProcessingException {
        log.info(id + " setRemoteSdp:\n" + remoteSdp);
        // NEW or STABLE means the peer is offering; any other state is read as an answer. After
        // createOffer (OFFER_CREATED) this gives ANSWER_RECEIVED. A second remote SDP while in
        // OFFER_RECEIVED also gives ANSWER_RECEIVED, which checkTransition rejects.
        SessionState newState = !state.equals(NEW) && !state.equals(STABLE) ? SessionState.ANSWER_RECEIVED : SessionState.OFFER_RECEIVED;
        checkTransition(newState);
        if (newState.equals(OFFER_RECEIVED)) {
            // Either initial or re-INVITE update
            this.remoteSdp = remoteSdp;
            // If parsing fails, the state is unchanged, but remoteSdp already holds the new text.
            remoteParser = new SdpDescription(remoteSdp, codecContext, getId());
            remoteParser.parse();
            for (SdpMedia media : remoteParser.getMedia()) {
                sdpSource.addMid(media.getMid());
            }
            List<Track> received = TrackFactory.createTracksFromSession(remoteParser);
            // An empty track list means a first offer: everything received is added and reported
            // in one call.
            if (tracks.isEmpty()) {
                // New session
                tracks.addAll(received);
                notifyTracksAdded(getTracks());
            } else {
                // Re-INVITE
                List<Track> newTracks = new ArrayList<>(received);
                List<Track> removedTracks = new ArrayList<>();
                // Find added-removed tracks
                Iterator<Track> iterator = newTracks.iterator();
                // Remote tracks whose mid matches a local track are dropped from newTracks,
                // leaving only tracks new to this session. Example: local mids 0 and 1 with remote
                // mids 0, 1 and 2 leave only mid 2.
                while (iterator.hasNext()) {
                    Track remoteTrack = iterator.next();
                    for (Track localTrack : getTracks()) {
                        if (remoteTrack.getMid().equals(localTrack.getMid())) {
                            // Tracks refer to the same
                            iterator.remove();
                            // A matched track whose direction changed to inactive counts as
                            // removed; any other direction change is only logged.
                            if (!remoteTrack.getLocalState().equals(localTrack.getLocalState())) {
                                if (remoteTrack.getLocalState().equals(SdpDirection.inactive)) {
                                    localTrack.deactivate();
                                    removedTracks.add(localTrack);
                                } else {
                                    log.error("Remote/local states mismatch", new Exception("Remote/local states mismatch"));
                                }
                            }
                        }
                    }
                }
                log.info("Received new tracks " + newTracks.size());
                // onTracksAdded fires even when newTracks is empty, while removals are reported
                // only if there are any.
                tracks.addAll(newTracks);
                notifyTracksAdded(newTracks);
                if (!removedTracks.isEmpty()) {
                    notifyTracksRemoved(removedTracks);
                }
            }
            // The state changes only after listeners have seen the track changes.
            setState(newState);

        } else {// Answer received
            // An answer only replaces the stored remote SDP and parser; tracks stay as they are,
            // and setState then passes the new credentials to the transport.
            this.remoteSdp = remoteSdp;
            remoteParser = new SdpDescription(remoteSdp, codecContext, getId());
            remoteParser.parse();
            setState(newState);
        }
    }

    @Override
    public String getLocalSdp() {
        return localSdp;
    }

    @Override
    public String getRemoteSdp() {
        return remoteSdp;
    }

    @Override
    public List<Track> getTracks() {
        // The copy lets callers change the list without touching the session, but the Track
        // objects themselves are shared.
        return new ArrayList<>(tracks);
    }

    @Override
    public List<Track> getAddedTracks() {
        return null;
    }

    @Override
    public List<Track> getRemovedTracks() {
        return null;
    }

    @Override
    public ResultCallback getHandler() {
        return handler;
    }

    @Override
    public void close() {
        log.info("Close");
        // The transport is closed before DISPOSED is set and onDisposed is sent. A second close
        // closes the transport again but notifies no one.
        if (mediaSession != null) {
            mediaSession.close();
        }
        setState(DISPOSED);
    }

    @Override
    public void addListener(SessionListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(SessionListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    private void setState(SessionState state) {
        // An unchanged state is a no-op, so repeated calls neither log nor notify.
        if (!this.state.equals(state)) {
            log.info("Change state " + this.state + " ==> " + state);
            this.state = state;
            // STABLE is announced by notifyStable from the packet filter and DISPOSED by
            // onDisposed, so every other state gets onStateChanged.
            if (!this.state.equals(STABLE) && !this.state.equals(DISPOSED)) {
                notifyStateChanged(state);
            } else if (this.state.equals(DISPOSED)) {
                notifyDisposed();
            }
            // Credentials come from the first media section of the last parsed remote SDP,
            // together with a copy of the current tracks.
            if (state.equals(ANSWER_RECEIVED) || state.equals(ANSWER_CREATED)) {
                mediaSession.setRemoteCredentials(
                        remoteParser.getMedia().get(0).getAttribute("fingerprint"),
                        remoteParser.getMedia().get(0).getAttribute("ice-ufrag"),
                        remoteParser.getMedia().get(0).getAttribute("ice-pwd"),
                        getTracks()
                );
            }
        }
    }

    /**
     * NEW and STABLE allow any next state, DISPOSED allows none, and each other state allows
     * exactly one: OFFER_RECEIVED to ANSWER_CREATED, OFFER_CREATED to ANSWER_RECEIVED, and both
     * answer states to STABLE. Since only the packet filter reaches STABLE, a session in an answer
     * state rejects every checked call until a packet is accepted.
     */
    private void checkTransition(SessionState newState) throws SdpProcessingException {
        switch (state) {
            case NEW:
                break;
            case OFFER_RECEIVED:
                if (!newState.equals(ANSWER_CREATED)) {
                    throw new SdpProcessingException("Broken state " + state + " => " + newState);
                }
                break;
            case ANSWER_RECEIVED:
                if (!newState.equals(STABLE)) {
                    throw new SdpProcessingException("Broken state " + state + " => " + newState);
                }
                break;
            case OFFER_CREATED:
                if (!newState.equals(ANSWER_RECEIVED)) {
                    throw new SdpProcessingException("Broken state " + state + " => " + newState);
                }
                break;
            case ANSWER_CREATED:
                if (!newState.equals(STABLE)) {
                    throw new SdpProcessingException("Broken state " + state + " => " + newState);
                }
                break;
            case STABLE:
                break;
            case DISPOSED:
                throw new SdpProcessingException("Broken state " + state + " => " + newState);
        }
    }

    private void notifyTracksAdded(List<Track> addedTracks) {
        synchronized (lock) {
            for (SessionListener listener : listeners) {
                listener.onTracksAdded(this, addedTracks);
            }
        }
    }

    private void notifyTracksRemoved(List<Track> removedTracks) {
        synchronized (lock) {
            for (SessionListener listener : listeners) {
                listener.onTracksRemoved(this, removedTracks);
            }
        }
    }

    private void notifyDisposed() {
        synchronized (lock) {
            for (SessionListener listener : listeners) {
                listener.onDisposed(this);
            }
        }
    }

    /**
     * Also used by addTracks and removeTracks to report the current state without a transition.
     */
    private void notifyStateChanged(SessionState newState) {
        synchronized (lock) {
            for (SessionListener listener : listeners) {
                listener.onStateChanged(this, newState);
            }
        }
    }

    private void notifyStable() {
        synchronized (lock) {
            for (SessionListener listener : listeners) {
                listener.onStable(this);
            }
        }
    }
}
