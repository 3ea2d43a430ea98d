/*
 * Builds media sessions, choosing CompositeMediaSession for WebRTC and MediaSessionImpl otherwise,
 * plus two helpers that create a session and call preInitialize before returning it. Both helpers
 * go through createDefaultSession, so they return a MediaSessionImpl whatever their webrtc or dtls
 * arguments say, and any exception from preInitialize reaches the caller.
 */
package com.norvanix.media.session;

import com.norvanix.media.codec.Codecs;
import com.norvanix.media.rtp.recorder.RecordNameProvider;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sip.SipUserAgent;

/**
 * Creates {@link MediaSession}s
 */
public class SessionFactory {
	
    public static MediaSession createSession(String name, boolean isWebRtc) {
        if (isWebRtc) {
            return new CompositeMediaSession(name);
        } else {
            return new MediaSessionImpl(name);
        }
    }
    
    public static MediaSession createDefaultSession(String name) {
        return new MediaSessionImpl(name);
    }

    public static MediaSession createInitializedSession(String name, MediaClient client, String callID, boolean video, boolean webrtc, SipUserAgent userAgent, Codecs supportedCodecs, RecordNameProvider recordNameProvider) throws Exception {
        MediaSession result = SessionFactory.createDefaultSession(name);
        result.preInitialize(client, callID, video, webrtc, userAgent, supportedCodecs, recordNameProvider, false, false, false, null);
        return result;
    }

    /**
     * Unlike createInitializedSession, this passes a null record name provider, puts audio and
     * video in the later flag slots and sets the tenth argument to true.
     */
    public static MediaSession createSessionWithFlags(String name, MediaClient client, String callID, boolean audio, boolean video, boolean dtls, SipUserAgent userAgent, Codecs supportedCodecs) throws Exception {
        MediaSession result = SessionFactory.createDefaultSession(name);
        result.preInitialize(client, callID, dtls, false, userAgent, supportedCodecs, null, audio, video, true, null);
        
        return result;
    }
}
