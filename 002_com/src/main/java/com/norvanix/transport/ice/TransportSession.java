package com.norvanix.transport.ice;

import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.track.model.Track;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.ice4j.ice.LocalCandidate;

/**
 * A peer transport to send and receive media
 *
 */
public interface TransportSession {
    /**
     * Gets the id.
     *
     * @return the id
     */
    String getId();
    
    /**
     * Gets the stream count
     *
     * @return the stream count
     */
    int getStreamCount();

    /**
     * Gets the IceUfrag value to be used in SDP description
     * 
     * @return the IceUfrag value
     */
    String getUfrag();

    /**
     * Gets the ICE password to be used in SDP description
     * 
     * @return the ICE password
     */
    String getPassword();
    
    /**
     * Gets the DTLS certificate.
     *
     * @return the DTLS certificate
     */
    TlsCertificate getDtlsCertificate();
    
    /**
     * Gets the candidates.
     *
     * @return the candidates
     */
    List<LocalCandidate> getLocalCandidates();
    
    /**
     * Sets the remote credentials
     *
     * @param fingerprint
     *          the fingerprint
     * @param fingerprintHash
     *          the fingerprint hash algorithm
     * @param remoteUfrag
     *          the remote user fragment
     * @param tracks
     *          the tracks
     */
    void setRemoteCredentials(String fingerprint, String fingerprintHash, String remoteUfrag, List<Track> tracks);
    
    /**
     * Adds the remote candidates.
     *
     * @param remoteCandidates
     *          the remote candidates
     */
    void addRemoteCandidates(List<Track> remoteCandidates);

    /**
     * Closes this session
     */
    void close();

    /**
     * Gets the user-defined rtp extensions.
     *
     * @return the rtp extensions
     */
    static List<HeaderExtensionType> getRtpExtensions() {
        // A new list is built on every call, so callers may change it and each call reflects the
        // current settings.
        List<HeaderExtensionType> types = new ArrayList<>();
        // Transport-wide congestion control is offered only when that setting is on.
        if(Settings.WEBRTC_CC2_TWCC.getValue()) {
            types.add(HeaderExtensionType.TRANSPORT_WIDE_CC);
        }
        if(Settings.WEBRTC_SDES_EXTENSIONS.getValue()) {
            // RID and repaired RID are always added together as a pair.
            types.add(HeaderExtensionType.SDES_RID);
            types.add(HeaderExtensionType.SDES_RRID);
        }
        return types;
    }
}
