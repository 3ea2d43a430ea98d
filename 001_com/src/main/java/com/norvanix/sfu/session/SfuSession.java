/*
 * Contract for one peer's SDP offer/answer session. It creates offers and answers, accepts the
 * remote description and reports its negotiation state. It keeps the local and remote SDP text and
 * lists its tracks, and callers can add tracks, with optional renegotiation, or remove them. It
 * also exposes local and remote media endpoints and registered listeners for negotiation and track
 * events.
 */
package com.norvanix.sfu.session;

import com.norvanix.sfu.error.SfuException;
import com.norvanix.sfu.track.Track;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import javax.sdp.SdpException;

public interface SfuSession {
    String getSessionId();

    String getPeerId();

    NegotiationState getState();

    void createOffer() throws SfuException, SdpException, IOException;

    void createAnswer() throws SdpException, IOException, SfuException;

    void setRemoteSdp(String sdp) throws ParseException, SdpException, SfuException;

    String getLocalSdp();

    String getRemoteSdp();

    List<Track> getTracks();

    List<Track> getMediaTracks();

    List<Track> getPendingTracks();

    List<Track> getAddedTracks();

    MediaEndpoint getLocalEndpoint();

    MediaEndpoint getRemoteEndpoint();

    List<Track> addTracks(List<Track> track, boolean renegotiate);

    List<Track> removeTracks(List<Track> track);

    void close();

    void addListener(SfuSessionListener listener);

    void removeListener(SfuSessionListener listener);

    void setName(String name);

    String getName();

}
