/*
 * Implements Session without any negotiation. It holds a random id, a result callback and an
 * optional SDP string. Its offer, answer, close and listener methods do nothing, and its SDP and
 * track getters return null.
 */
package com.norvanix.ice.session;

import com.norvanix.routing.session.ResultCallback;
import com.norvanix.routing.session.Session;
import com.norvanix.routing.session.SessionListener;
import com.norvanix.routing.session.SessionState;
import com.norvanix.track.model.Track;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.sdp.SdpException;

public class MediaSession implements Session {

    private final String id = UUID.randomUUID().toString();
    /**
     * Final, so getState returns NEW whatever is called on the session.
     */
    private final SessionState state = SessionState.NEW;
    private String sdp;
    private final ResultCallback listener;

    public MediaSession() {
        // The no-op callback keeps getHandler from returning null. sdp stays null here, so
        // getStreamName returns null for sessions built this way.
        this.listener = o -> {};
    }

    public MediaSession(ResultCallback listener, String sdp) {
        this.listener = listener;
        this.sdp = sdp;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getStreamName() {
        return sdp;
    }

    @Override
    public SessionState getState() {
        return state;
    }

    @Override
    public void createOffer() {

    }

    @Override
    public void createAnswer() throws SdpException, IOException {

    }

    @Override
    public void setRemoteSdp(String sdp) throws ParseException, SdpException {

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
    public List<Track> getAddedTracks() {
        return null;
    }

    @Override
    public List<Track> getRemovedTracks() {
        return null;
    }

    @Override
    public ResultCallback getHandler() {
        return listener;
    }

    @Override
    public List<Track> addTracks(List<Track> tracks, boolean isClone) {
        return tracks;
    }

    @Override
    public List<Track> removeTracks(List<Track> tracks) {
        // The returned list is immutable, so a caller that tries to add to it gets an
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public void close() {

    }

    @Override
    public void addListener(SessionListener listener) {

    }

    @Override
    public void removeListener(SessionListener listener) {

    }
}
