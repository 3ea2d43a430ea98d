/*
 * Runs one SDP offer/answer exchange with a peer and keeps the list of tracks it carries.
 * createOffer and createAnswer build local SDP from the tracks through SdpConversions and
 * SdpBuilder. setRemoteSdp parses the peer's SDP, treating it as an offer from NEW or STABLE and
 * as an answer otherwise. Each step first passes validateTransition and then goes through
 * changeState, which notifies listeners and, on either answer state, hands the remote ICE
 * credentials and fingerprint to the transport. The transport's DTLS handshake callback moves the
 * session to STABLE, where deferred track changes start a fresh offer.
 */
package com.norvanix.sfu.session;

import static com.norvanix.sfu.session.NegotiationState.*;

import com.norvanix.dtls.DtlsConnection;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.sfu.error.SfuException;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.sdp.MediaSection;
import com.norvanix.sfu.sdp.SdpBuilder;
import com.norvanix.sfu.sdp.SdpConversions;
import com.norvanix.sfu.sdp.SdpParser;
import com.norvanix.sfu.sdp.UniqueIdGenerator;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.track.TrackFactory;
import com.norvanix.sfu.transport.ConnectionListener;
import com.norvanix.sfu.transport.MediaTransport;
import com.norvanix.sfu.transport.session.DefaultMediaTransport;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sdp.SdpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfuSessionImpl implements SfuSession {
  private final Logger log = LoggerFactory.getLogger(SfuSessionImpl.class);
  private final Logger logger;

  private final LogProvider logProvider;
  /**
   * Held around every listener add, every remove and every notification loop, so callbacks run
   * with it held and one loop at a time.
   */
  private final Object lock = new Object();
  private final String sessionId;
  /**
   * Gives out MIDs for tracks added here; setRemoteSdp reserves each remote section's MID in it so
   * that local ids do not collide with them.
   */
  private final UniqueIdGenerator idAllocator = new UniqueIdGenerator();
  private String peerId;
  private String name;
  private final Set<SfuSessionListener> listeners;
  private final Codecs codecConfig;
  private NegotiationState state;
  private MediaTransport transport;
  private List<Track> tracks;
  private String localSdp;
  private String remoteSdp;
  private MediaEndpoint remoteEndpoint;
  private MediaEndpoint localEndpoint;
  /**
   * Set by addTracks while a negotiation is open; notifyStable clears it and starts a new offer
   * instead of firing onStable.
   */
  private boolean negotiationPending = false;
  private SdpBuilder sdpWriter = null;
  private SdpBuilder.SessionInfo sessionInfo;
  /**
   * Parsed form of the last remote SDP; createAnswer and the answer step of changeState read it,
   * so setRemoteSdp must have set it before either runs.
   */
  private SdpParser remoteDescription = null;

  public SfuSessionImpl(LogProvider logProvider) throws AgentException, IOException {
    this.logger = logProvider.getLogger(SfuSessionImpl.class);
    this.logProvider = logProvider;
    sessionId = UUID.randomUUID().toString();
    state = NEW;

    // The handshake callback sets STABLE before notifyStable because a deferred createOffer there
    // must pass validateTransition, which lets NEW and STABLE move to any state.
    transport = new DefaultMediaTransport(sessionId, new MockMediaClient(sessionId), new ConnectionListener() {
      @Override
      public boolean onHandshake(DtlsConnection connection) {
        changeState(STABLE);
        notifyStable();
        return true;
      }

      @Override
      public void onClose() {

      }

      @Override
      public void onChannel(MediaEndpoint endpoint) {
        // The endpoint handed over by the transport becomes the one getRemoteEndpoint returns.
        remoteEndpoint = endpoint;
      }
    }, logProvider);

    listeners = ConcurrentHashMap.newKeySet();
    this.codecConfig = Codecs.create("", true, CodecMode.SFU);
    tracks = new ArrayList<>();
    logger.info("Created SFU session " + getSessionId());
  }

  /**
   * Same setup as the other constructor, plus the local endpoint and peer id that the getters
   * return.
   */
  public SfuSessionImpl(MediaEndpoint peer, String peerId, LogProvider logProvider) throws AgentException, IOException {
    this(logProvider);
    this.localEndpoint = peer;
    this.peerId = peerId;
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String getPeerId() {
    return peerId;
  }

  @Override
  public NegotiationState getState() {
    return state;
  }

  @Override
  public void createOffer() throws SfuException, SdpException, IOException {
    logger.info("Create offer, state " + getState());
    for (Track track : tracks) {
      logger.info("Create offer track " + track);
    }
    // Only NEW or STABLE pass for OFFER_CREATED, so a second offer while one is outstanding throws
    // SfuException.
    validateTransition(OFFER_CREATED);

    sessionInfo = SdpConversions.buildSessionInfo(getTracks(),
      transport,
      false,
      SdpBuilder.Direction.IN,
      null,
      codecConfig);
    // Offers actpass so that the answering side chooses the DTLS role.
    sessionInfo.actpass = true;
    sdpWriter = new SdpBuilder();
    localSdp = sdpWriter.buildSessionDescription(sessionInfo).toString();

    // The builder picks each section's codec while writing localSdp; those picks then go onto
    // the tracks.
    SdpConversions.applyCodecOverrides(sessionInfo, tracks);
    logger.info("Offer created:\n" + localSdp);
    // Moving to OFFER_CREATED fires onNegotiationNeeded with that state; from here only an answer
    // through setRemoteSdp can move the state on.
    changeState(OFFER_CREATED);
  }

  @Override
  public void createAnswer() throws SdpException, IOException, SfuException {
    logger.info("Create answer, state " + getState());
    // Relies on remoteDescription from an earlier setRemoteSdp offer; the answer covers the tracks
    // that offer created.
    validateTransition(ANSWER_CREATED);

    sessionInfo = SdpConversions.buildSessionInfo(getTracks(), transport, false, SdpBuilder.Direction.IN,
      null, codecConfig);
    // A section of the offer is answered with the codecs of the offer this side has, under the
    // offer's payload types.
    for (SdpBuilder.MediaInfo info : sessionInfo.media) {
      for (MediaSection section : remoteDescription.getMediaSections()) {
        // Sections are matched by MID; a section with no extra codecs keeps what buildSessionInfo
        // chose, and if several sections share a MID the last match wins.
        if (section.getMediaId().equals(info.mediaId) && !section.getExtraCodecs().isEmpty()) {
          info.extraCodecs = section.getExtraCodecs();
          info.payloadTypes = section.getPayloadTypes();
        }
      }
    }

    sdpWriter = new SdpBuilder();
    localSdp = sdpWriter.buildSessionDescription(sessionInfo).toString();

    SdpConversions.applyTrackSettings(sessionInfo, getTracks());
    logger.info("Answer created:\n" + localSdp);
    // ANSWER_CREATED makes changeState start transport negotiation with the offer's ICE
    // credentials and fingerprint.
    changeState(ANSWER_CREATED);
  }

  /**
   *
   * @param addedTracks — list of tracks which we want to add to the session
   * @param renegotiate - set to true if you want to renegotiate
   * @return Tracks which were added, or null if addedTracks is null.
   */
  @Override
  public List<Track> addTracks(List<Track> addedTracks, boolean renegotiate) {
    // Any state other than NEW or STABLE means an exchange is open, so the change is queued and
    // notifyStable creates the new offer once the handshake ends.
    if (!getState().equals(NEW) && !getState().equals(STABLE)) {
        logger.info("Set pendingNegotiation flag to true, state " + getState());
      negotiationPending = true;
    }

    List<Track> result = null;
    // A null list adds nothing, but the pending flag above and the renegotiation notice below
    // still apply.
    if (addedTracks != null) {
      logger.info("Add tracks, size " + addedTracks.size());
      result = new ArrayList<>(addedTracks.size());
      // iterate through the tracks to add
      for (Track track : addedTracks) {
        Track existingTrack = findTrack(track.getMediaType());
        if (existingTrack != null) {
          // Reuse existing, old track items (codecs, ice, id, mid, rid, etc)
            existingTrack.activate();
            logger.info("Reusing track " + existingTrack + " tracks size " + tracks.size());
          // replace specific fields of old track with correspondent fields of a new track
          TrackFactory.copyTrackFields(track, existingTrack);
          existingTrack.setDirection(SdpConversions.invertDirection(existingTrack.getDirection()));
          if (track.isGroup()) {
            existingTrack.setPaused(true);
            existingTrack.setSimulcastRids(track.getChildIds());
          }
          result.add(existingTrack);
        } else {
          // Add a new track which has not been seen or which differs substantially
          Track newTrack = TrackFactory.copyTrack(track);
          // The copy belongs to this session and gets a fresh MID that avoids every id reserved
          // from remote offers; its rid is cleared.
          newTrack.setSessionId(getSessionId());
          newTrack.setMid(idAllocator.nextId());
          newTrack.setRid(null);
          // Forwarded as received: the copy sends the codec its source receives.
          newTrack.setNegotiatedCodec(track.getNegotiatedCodec());
          // Direction is inverted relative to the source track.
          newTrack.setDirection(SdpConversions.invertDirection(newTrack.getDirection()));
          // A simulcast group is added paused, with its child ids set as its simulcast rids.
          if (track.isGroup()) {
            newTrack.setPaused(true);
            newTrack.setSimulcastRids(track.getChildIds());
          }
          result.add(newTrack);
          tracks.add(newTrack);
          logger.info("Add track " + newTrack +  " tracks size " + tracks.size());
        }
      }
    }

    // While a negotiation is pending no notice goes out now; notifyStable takes care of the
    // renegotiation.
    if (renegotiate && !negotiationPending) {
      notifyNegotiationNeeded(this.state);
    }
    return result;
  }

  private Track findTrack(MediaType mediaType) {
    return null;
  }

  @Override
  public List<Track> removeTracks(List<Track> removedTracks) {
    // Tracks are matched by id and only deactivated, never taken out of the list, so the
    // tracks-left count in the log includes them and getTracks still returns them.
    List<Track> missing = new ArrayList<>(removedTracks.size());

    for (Track toRemove : removedTracks) {
      for (Track track : tracks) {
        if (toRemove.getId().equals(track.getId())) {
            track.deactivate();
            missing.add(track);
        }
      }
    }

    logger.info("remove tracks size " + removedTracks.size() + " tracks left " + tracks.size() + " tracks removed " + missing.size());

    // Listeners hear of the change, with the current state, only when at least one track matched.
    if (!missing.isEmpty()) {
      notifyNegotiationNeeded(this.state);
    }

    return missing;
  }

  @Override
  public void setRemoteSdp(String sdp) throws SdpException, ParseException, SfuException {
    logger.info(sessionId + " setRemoteSdp:\n" + sdp);

    // Example: after createOffer the state is OFFER_CREATED, so the SDP counts as an answer and
    // ANSWER_RECEIVED passes; in OFFER_RECEIVED the same choice fails validateTransition and
    // SfuException is thrown.
    NegotiationState nextState = state.equals(NEW) || state.equals(STABLE) ? OFFER_RECEIVED : ANSWER_RECEIVED;
    validateTransition(nextState);

    if (nextState.equals(OFFER_RECEIVED)) {
      remoteSdp = sdp;
      remoteDescription = new SdpParser(sdp, codecConfig, getSessionId());
      remoteDescription.parse();

      // "Reserve" ids so that they are not used as MID of local tracks.
      for (MediaSection section : remoteDescription.getMediaSections()) {
        idAllocator.reserveId(section.getMediaId());
      }

      // Find remote tracks
      List<Track> newTracks = TrackFactory.createTracks(remoteDescription);

      // The first offer supplies every track; listeners are told only of the audio and video ones.
      if (tracks.isEmpty()) {
        tracks.addAll(newTracks);
        notifyAddRemoteTracks(getMediaTracks());
      } else {
        // On a later offer, tracks whose MID is already known are dropped from added; a known
        // track whose remote direction became inactive is deactivated and reported as removed, and
        // any other direction change is only logged.
        List<Track> added = new ArrayList<>(newTracks);
        List<Track> inactiveTracks = new ArrayList<>();
        // Find newly added tracks
        Iterator<Track> iterator = added.iterator();
        while (iterator.hasNext()) {
          Track remoteTrack = iterator.next();
          for (Track localTrack : getTracks()) {
            if (remoteTrack.getMid().equals(localTrack.getMid())) {
              // TODO Check for changes in codecs
              iterator.remove();
              if (!remoteTrack.getDirection().equals(localTrack.getDirection())) {
                if (remoteTrack.getDirection().equals(SdpDirection.inactive)) {
                    localTrack.deactivate();
                    inactiveTracks.add(localTrack);
                } else {
                  logger.error("Remote/local states mismatch",
                      new Exception("Remote/local states mismatch"));
                }
              }
            }
          }
        }

        logger.info("Received new tracks " + added.size());
        // Only MIDs not seen before join the list and are announced.
        tracks.addAll(added);
        notifyAddRemoteTracks(added);

        if (!inactiveTracks.isEmpty()) {
          notifyRemoveRemoteTracks(inactiveTracks);
        }
      }
      changeState(nextState);
    } else {
      // An answer adds no tracks; changeState to ANSWER_RECEIVED starts transport negotiation from
      // it.
      remoteSdp = sdp;
      remoteDescription = new SdpParser(sdp, codecConfig, getSessionId());
      remoteDescription.parse();

      changeState(nextState);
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

  // TODO Do we need to block tracks list from modification from outside?
  // TODO Do we need to sync modification method?
  @Override
  public List<Track> getTracks() {
    // Returns a copy, so callers can iterate while tracks are added; the Track objects themselves
    // are shared.
    return new ArrayList<>(tracks);
  }

  @Override
  public List<Track> getMediaTracks() {
    // Keeps audio and video tracks and drops APPLICATION ones.
    List<Track> mediaTracks = new ArrayList<>(tracks.size());

    for (Track track : tracks) {
      if (!track.getMediaType().equals(MediaType.APPLICATION)) {
        mediaTracks.add(track);
      }
    }

    return mediaTracks;
  }

  @Override
  public List<Track> getPendingTracks() {
    // TODO Do we need pending tracks?
    return null;
  }

  @Override
  public List<Track> getAddedTracks() {
    return null;
  }

  @Override
  public MediaEndpoint getLocalEndpoint() {
    return localEndpoint;
  }

  @Override
  public MediaEndpoint getRemoteEndpoint() {
    return remoteEndpoint;
  }

  @Override
  public void close() {
    logger.info("Close");
    if (transport != null) {
      transport.close();
    }
    // DISPOSED fires onClose, after which validateTransition rejects every further offer, answer
    // or remote SDP.
    changeState(DISPOSED);
  }

  @Override
  public void addListener(SfuSessionListener listener) {
    synchronized (lock) {
      listeners.add(listener);
    }
  }

  @Override
  public void removeListener(SfuSessionListener listener) {
    synchronized (lock) {
      listeners.remove(listener);
    }
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  private void changeState(NegotiationState nextState) {
    // A repeated state is ignored, so listeners are not notified twice for the same state.
    if (!state.equals(nextState)) {
      logger.info("Change state " + state + " ==> " + nextState);
      this.state = nextState;

      // Each state other than STABLE and DISPOSED fires onNegotiationNeeded with the new state,
      // and DISPOSED fires onClose; STABLE fires nothing here because notifyStable reports it.
      if (!state.equals(STABLE) && !state.equals(DISPOSED)) {
        notifyNegotiationNeeded(nextState);
      } else {
        if (state.equals(DISPOSED)) {
            notifyClose();
        }
      }

      // Both answer states pass the ICE ufrag, the password and the fingerprint of the first
      // remote media section, plus a snapshot of the tracks, to the transport, so
      // remoteDescription must hold at least one section.
      if (nextState.equals(ANSWER_RECEIVED) || nextState.equals(ANSWER_CREATED)) {
        transport.negotiate(remoteDescription.getMediaSections().get(0).getAttribute("ice-ufrag"),
          remoteDescription.getMediaSections().get(0).getAttribute("ice-pwd"),
          remoteDescription.getMediaSections().get(0).getFingerprint(),
          getTracks());
      }
    }
  }

  /**
   * Allowed moves: OFFER_CREATED only to ANSWER_RECEIVED, OFFER_RECEIVED only to ANSWER_CREATED,
   * either answer state only to STABLE, and DISPOSED to nothing; NEW and STABLE have no case and
   * accept any target.
   */
  private void validateTransition(NegotiationState nextState) throws SfuException {
    switch (state) {
      case DISPOSED:
        throw new SfuException("Broken state " + state + " => " + nextState);
      case OFFER_CREATED:
        if (!nextState.equals(ANSWER_RECEIVED)) {
          throw new SfuException("Broken state " + state + " => " + nextState);
        }
        break;
      case OFFER_RECEIVED:
        if (!nextState.equals(NegotiationState.ANSWER_CREATED)) {
          throw new SfuException("Broken state " + state + " => " + nextState);
        }
        break;
      case ANSWER_CREATED:
      case ANSWER_RECEIVED:
        if (!nextState.equals(NegotiationState.STABLE)) {
          throw new SfuException("Broken state " + state + " => " + nextState);
        }
          break;
    }
  }

  private void notifyAddRemoteTracks(List<Track> tracks) {
    // Listeners run on the caller's thread while lock is held, so a slow listener delays every
    // other notification and every listener change.
    synchronized (lock) {
      for (SfuSessionListener listener : listeners) {
        listener.onAddRemoteTracks(this, tracks);
      }
    }
  }

  private void notifyRemoveRemoteTracks(List<Track> removed) {
    synchronized (lock) {
      for (SfuSessionListener listener : listeners) {
        listener.onRemoveRemoteTracks(this, removed);
      }
    }
  }

  private void notifyClose() {
    synchronized (lock) {
      for (SfuSessionListener listener : listeners) {
        listener.onClose(this);
      }
    }
  }

  private void notifyNegotiationNeeded(NegotiationState state) {
    synchronized (lock) {
      for (SfuSessionListener listener : listeners) {
        listener.onNegotiationNeeded(this, state);
      }
    }
  }

  /**
   * Negotiation complete! DTLS handshake finished successfully!
   */
  private void notifyStable() {
    // The flag is cleared before createOffer so that the next handshake reports onStable instead
    // of renegotiating again; if the offer fails, the session is closed.
    if (negotiationPending) {
      negotiationPending = false;
      // there are pending changes
      // start re-negotiation
      try {
        createOffer();
      } catch (Exception e) {
        logger.error("Failed to set sdp", e);
        close();
      }
    } else {
      // notify listeners
      synchronized (lock) {
        for (SfuSessionListener listener : listeners) {
          listener.onStable(SfuSessionImpl.this);
        }
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SfuSessionImpl that = (SfuSessionImpl) o;
    // Equality includes name as well as the ids, and setName changes name and so hashCode; a
    // session renamed while used as a hash key is no longer found.
    return sessionId.equals(that.sessionId) && Objects.equals(peerId, that.peerId) && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sessionId, peerId, name);
  }
}
