/*
 * Implements a session that performs no negotiation, for tests that need a session object with an
 * id, a peer name and a message endpoint. State is fixed at NEW, the SDP and track getters return
 * null, and offer, answer, listener and close methods do nothing, so code that reads tracks from
 * it must handle null.
 */
package com.norvanix.testsuite.ice;

import com.norvanix.sfu.session.MediaEndpoint;
import com.norvanix.sfu.session.NegotiationState;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.session.SfuSessionListener;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.transport.MessageListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.sdp.SdpException;

public class StubPeerConnection implements SfuSession {

    /**
     * A random UUID assigned per instance; it is the session id under both constructors.
     */
    private final String id = UUID.randomUUID().toString();

    private final NegotiationState state;

    private final MediaEndpoint channel;

    /**
     * Backs getPeerId only; setName and getName never touch it.
     */
    private String name;

    public StubPeerConnection() {
        this.name = this.id;
        this.state = NegotiationState.NEW;
        // The default endpoint discards every message and ignores listeners, so sends from code
        // under test go nowhere.
        this.channel = new MediaEndpoint() {
            @Override
            public void send(Object message) {
                return;
            }

            @Override
            public void setListener(MessageListener listener) {

            }
        };
    }

    /**
     * Uses the given endpoint, and the title as peer name, so the peer name can differ from the
     * session id, unlike the default constructor where both are the same value.
     */
    public StubPeerConnection(MediaEndpoint messageTransport, String title) {
        this.state = NegotiationState.NEW;
        this.channel = messageTransport;
        this.name = title;
    }

    @Override
    public String getSessionId() {
        return this.id;
    }

    @Override
    public String getPeerId() {
        return this.name;
    }

    @Override
    public NegotiationState getState() {
        return this.state;
    }

    @Override
    public void createOffer() {
        return;
    }

    @Override
    public void createAnswer() throws SdpException, IOException {
        return;
    }

    @Override
    public void setRemoteSdp(String sdp) throws ParseException, SdpException {
        return;
    }

    @Override
    public String getLocalSdp() {
        return null;
    }

    @Override
    public String getRemoteSdp() {
        return null;
    }

    @Override
    public List<Track> getTracks() {
        return null;
    }

    @Override
    public List<Track> getMediaTracks() {
        return null;
    }

    @Override
    public List<Track> getPendingTracks() {
        return null;
    }

    @Override
    public List<Track> getAddedTracks() {
        return null;
    }

    @Override
    public MediaEndpoint getLocalEndpoint() {
        return this.channel;
    }

    /**
     * Returns the same endpoint as the local side, so both directions share one object.
     */
    @Override
    public MediaEndpoint getRemoteEndpoint() {
        return this.channel;
    }

    /**
     * Returns the given list itself, whatever propagate is, so callers see every track as added;
     * removeTracks reports none as removed.
     */
    @Override
    public List<Track> addTracks(List<Track> tracks, boolean propagate) {
        return tracks;
    }

    @Override
    public List<Track> removeTracks(List<Track> tracks) {
        return Collections.emptyList();
    }

    @Override
    public void close() {
        return;
    }

    @Override
    public void addListener(SfuSessionListener listener) {
        return;
    }

    @Override
    public void removeListener(SfuSessionListener listener) {
        return;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public String getName() {
        return null;
    }
}
