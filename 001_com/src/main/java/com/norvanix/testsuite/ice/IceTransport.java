/*
 * Provides a media transport backed by a real ICE agent with a mock media client, so session code
 * can read local ICE credentials, candidates and a DTLS certificate in tests. The constructor
 * builds the agent, one UDP stream named bundle with one component, then picks a certificate.
 * negotiate, addTracks and close do nothing, and the remote credentials are fixed strings.
 */
package com.norvanix.testsuite.ice;

import com.norvanix.dtls.CertificateProvider;
import com.norvanix.ice.IceAgent;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.transport.MediaTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.LocalCandidate;

public class IceTransport implements MediaTransport {

    protected final Agent agent;
    private TlsCertificate certificate;
    /**
     * Used both as the agent id and as the local ufrag, so the two always match.
     */
    private String agentId = UUID.randomUUID().toString();

    public IceTransport() throws IOException {
        agent = new IceAgent(agentId, new MockMediaClient(agentId));
        Transport transport = Transport.UDP;
        IceMediaStream companion = agent.createMediaStream("bundle");
        // Passing the same port as preferred, minimum and maximum pins the component to that
        // single UDP port, so binding can fail with IOException when it is already taken.
        agent.createComponent(companion, transport, getLocalPort(), getLocalPort(), getLocalPort());
        // Takes the first certificate of the chain the provider returns.
        certificate = CertificateProvider.getInstance(null).getCertificate().getCertificateAt(0);
    }

    @Override
    public String getLocalUfrag() {
        return agentId;
    }

    @Override
    public int getLocalPort() {
        return 40000;
    }

    @Override
    public String getRemoteUfrag() {
        return "qkfewkfoewkfpor";
    }

    @Override
    public String getRemotePassword() {
        return "fddegfcdfewcdtr";
    }

    @Override
    public TlsCertificate getCertificate() {
        return certificate;
    }

    @Override
    public List<LocalCandidate> getLocalCandidates() {
        // Looks the stream up by the same name the constructor created; the local candidates of
        // every component in it are merged into a new list.
        IceMediaStream stream = agent.getStream("bundle");
        List<LocalCandidate> candidates = new ArrayList<>();
        for (Component component : stream.getComponents()) {
            candidates.addAll(component.getLocalCandidates());
        }
        return candidates;
    }

    @Override
    public void negotiate(String id, String ufrag, String password, List<Track> tracks) {

    }

    @Override
    public void addTracks(List<Track> uplinkTracks) {

    }

    @Override
    public void close() {

    }

}
