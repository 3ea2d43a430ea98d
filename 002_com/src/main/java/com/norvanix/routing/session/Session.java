/*
 * Contract for one SDP offer/answer negotiation. Callers create an offer or answer, pass the
 * peer's SDP to setRemoteSdp, and read back the local and remote SDP text. The session also holds
 * the tracks being negotiated, lets callers add or remove them, and reports track and state
 * changes to registered listeners until close.
 */
package com.norvanix.routing.session;

import com.norvanix.sdp.error.SdpProcessingException;
import com.norvanix.track.model.Track;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import javax.sdp.SdpException;

/**
 * Class for RTC SDP negotiation
 */
public interface Session {

    String getId();
    String getStreamName();

    SessionState getState();

    void createOffer() throws SdpProcessingException, SdpException, IOException;

    void createAnswer() throws SdpException, IOException, SdpProcessingException;

    void setRemoteSdp(String sdp

    ) throws ParseException, SdpException, SdpProcessingException;

    String getLocalSdp();

    String getRemoteSdp();

    List<Track> getTracks();

    List<Track> getAddedTracks();

    List<Track> getRemovedTracks();

    ResultCallback getHandler();

    List<Track> addTracks(List<Track> tracks, boolean doNotify);

    List<Track> removeTracks(List<Track> tracks);

    void close();

    void addListener(SessionListener listener);

    void removeListener(SessionListener listener);
}
