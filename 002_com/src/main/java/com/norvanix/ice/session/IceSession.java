/*
 * Opens one ICE transport per instance. The constructor takes a port from a pool that all sessions
 * share, then builds an agent with a single UDP media stream named "bundle" whose component uses
 * that port, then makes a DTLS certificate. getLocalCandidates reads candidates back from that
 * same stream. close frees the agent and then returns the port to the pool.
 */
package com.norvanix.ice.session;

import com.norvanix.dtls.CertificateProvider;
import com.norvanix.ice.IceAgent;
import com.norvanix.media.MediaPortManagerProvider;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.PortAllocator;
import com.norvanix.track.model.Track;
import com.norvanix.transport.ice.TransportSession;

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

public class IceSession implements TransportSession {

    protected final Agent agent;

    /**
     * Static, so every session in the JVM takes ports from and returns ports to this same pool.
     */
    private static final PortAllocator portPool = MediaPortManagerProvider.getManager();

    private final String sessionId;

    private final int port;

    private TlsCertificate certificate;

    public IceSession() throws IOException, PortAllocationException {
        this.sessionId = UUID.randomUUID().toString();
        this.port = portPool.allocate();
        this.agent = new IceAgent(sessionId, new MockMediaClient(sessionId));

        Transport transport = Transport.UDP;
        IceMediaStream iceMediaStream = this.agent.createMediaStream("bundle");
        // Passes the pooled port as the preferred, minimum and maximum port, so the component can
        // bind only that one port: with port 50000 the call gets 50000, 50000, 50000.
        this.agent.createComponent(iceMediaStream, transport,
                getStreamCount(), getStreamCount(), getStreamCount());
        // Keeps only the first certificate of the generated chain, and getDtlsCertificate returns
        // that one.
        this.certificate = CertificateProvider.generate(null).getCertificate().getCertificateAt(0);
    }

    @Override
    public String getId() {
        return sessionId;
    }

    @Override
    public int getStreamCount() {
        // the media port this session took from the pool
        return port;
    }

    @Override
    public String getUfrag() {
        return "qkfewkfoewkfpor";
    }


    @Override
    public String getPassword() {
        return "fddegfcdfewcdtr";
    }

    @Override
    public TlsCertificate getDtlsCertificate() {
        return certificate;
    }

    @Override
    public List<LocalCandidate> getLocalCandidates() {
        // Looks the stream up by the name given in the constructor. Each call returns a new list,
        // so a caller can change it without touching the agent.
        IceMediaStream iceMediaStream = this.agent.getStream("bundle");
        List<LocalCandidate> candidates = new ArrayList<>();
        for (Component component : iceMediaStream.getComponents()) {
            candidates.addAll(component.getLocalCandidates());
        }
        // Collect all the local candidates.
        return candidates;
    }

    @Override
    public void setRemoteCredentials(String ufrag, String password, String fingerprintHex, List<Track> remoteCandidates) {
    }

    @Override
    public void addRemoteCandidates(List<Track> remoteCandidates) {
    }

    /**
     * Frees the ICE agent and its sockets, and gives the port back to the pool.
     */
    @Override
    public void close() {
        // The agent is freed first so its sockets on this port are closed before the pool can hand
        // the port to another session.
        agent.free();
        portPool.release(port);
    }
}
