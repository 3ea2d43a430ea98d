/*
 * Contract for one peer's ICE and DTLS transport: it exposes local ICE credentials, port,
 * candidates and certificate, negotiate takes the remote credentials, fingerprint hash and tracks,
 * and addTracks adds more later.
 */
package com.norvanix.sfu.transport;

import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sfu.track.Track;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.ice4j.ice.LocalCandidate;

public interface MediaTransport {

    String getLocalUfrag();

    int getLocalPort();

    String getRemoteUfrag();

    String getRemotePassword();

    TlsCertificate getCertificate();

    List<LocalCandidate> getLocalCandidates();

    void negotiate(String remoteUfrag, String remotePwd, String hash, List<Track> tracks);

    void addTracks(List<Track> tracks);

    void close();

    /**
     * Builds a new list on each call; with both settings off it is empty, with both on it holds
     * three entries with TWCC first.
     */
    static List<HeaderExtensionType> getRtpExtensions() {
        List<HeaderExtensionType> extensions = new ArrayList<>();
        if (Settings.WEBRTC_CC2_TWCC.getValue()) {
            extensions.add(HeaderExtensionType.TRANSPORT_WIDE_CC);
        }
        if (Settings.WEBRTC_SDES_EXTENSIONS.getValue()) {
            extensions.add(HeaderExtensionType.SDES_RID);
            extensions.add(HeaderExtensionType.SDES_RRID);
        }
        return extensions;
    }
}
