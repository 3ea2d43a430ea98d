/*
 * Holds the inputs a session description is built from: whether this side is controlling, the SDP
 * direction to use, and a media session attached after construction. The flag and direction come
 * from the constructor and can be changed later.
 */
package com.norvanix.media.session2;

import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.MediaStreamSession;

public class DescriptionConfig {

    private MediaStreamSession session;
    private boolean controlling;
    private SdpDirection sdpState;

    public DescriptionConfig(boolean controlling, SdpDirection sdpState) {
        this.controlling = controlling;
        this.sdpState = sdpState;
    }

    public MediaStreamSession getSession() {
        return session;
    }

    public void setSession(MediaStreamSession session) {
        this.session = session;
    }

    /** Same as {@link #setSession(MediaStreamSession)}: the session whose media the description offers. */
    public void setSourceSession(MediaStreamSession session) {
        setSession(session);
    }

    public boolean isSdpInactive() {
        // Reads the attached session's own SDP state, not the sdpState field, and is false while
        // no session is set.
        return session != null && SdpDirection.inactive.equals(session.getSdpState());
    }

    public boolean isControlling(){
        return controlling;
    }

    public void setControlling(boolean controlling) {
        this.controlling = controlling;
    }

    public SdpDirection getSdpState() {
        return sdpState;
    }

    public void setSdpState(SdpDirection sdpState) {
        this.sdpState = sdpState;
    }

    @Override
    public String toString() {
        // The session is printed under the label proxySession.
        return "DescriptionConfig{" +
                "proxySession=" + session +
                ", isControlling=" + controlling +
                ", sdpState=" + sdpState +
                '}';
    }
}
