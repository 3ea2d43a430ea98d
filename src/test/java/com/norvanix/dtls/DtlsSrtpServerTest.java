/*
 * Wraps AudioSession around dynamic proxies of MediaSession, SessionListener and SdpMediaInfo. It
 * runs dtlsKeyAgrement on two of them over two loopback UDP sockets, the server side on another
 * thread. The key tests check the negotiated DTLS version, that the resulting SRTP keys work in
 * both directions, and that a mismatched or absent fingerprint ends the handshake. The remaining
 * tests cover ICE sockets: closing a stun socket ends a blocked receive under both transport
 * settings, an older TCP component connects out to a passive remote candidate, and two IceSessions
 * get different ports. Tests that change ICE_TRANSPORT_NEW restore it in finally.
 */
package com.norvanix.dtls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.norvanix.ice.Component;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.IceAgent;
import com.norvanix.ice.session.IceSession;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.srtp.RawPacket;
import com.norvanix.srtp.transform.SrtpTransformer;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.tls.ProtocolVersion;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.RemoteCandidate;
import org.junit.Test;

/**
 * DTLS-SRTP key agreement over loopback UDP between two media sessions, as a WebRTC session runs
 * it: the controlling one is the DTLS server, the other the DTLS client; each checks the peer
 * certificate against the fingerprint of the peer's SDP.
 */
public class DtlsSrtpServerTest {

    /** A media session whose remote SDP announced {@code fingerprint}; the client names no user agent. */
    private static AudioSession session(String name, String fingerprint, AtomicReference<String> wrong) throws Exception {
        MockMediaClient client = new MockMediaClient(name);
        // The listener proxy keeps only the second argument of onWrongFingerprint in wrong and
        // ignores every other event.
        SessionListener listener = (SessionListener) Proxy.newProxyInstance(SessionListener.class.getClassLoader(),
                new Class[] {SessionListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onWrongFingerprint")) {
                        wrong.set((String) a[1]);
                    }
                    return null;
                });
        // The MediaSession proxy answers only the client, the id and the listener list. Other
        // methods return FALSE if they return boolean, because a proxy cannot return null for a
        // primitive, and null otherwise.
        MediaSession mediaSession = (MediaSession) Proxy.newProxyInstance(MediaSession.class.getClassLoader(),
                new Class[] {MediaSession.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getMediaClient": return client;
                        case "getId": return name;
                        case "getSessionEventListeners": return Collections.singletonList(listener);
                        default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        AudioSession session = new AudioSession(mediaSession, 0, true, true, new Codecs(null, false, CodecMode.STREAMING));
        // The SDP proxy gives the announced fingerprint for the "fingerprint" attribute and null
        // for any other attribute name. It reports rtcp-mux on and direction sendrecv.
        session.setMediaProcessor((SdpMediaInfo) Proxy.newProxyInstance(SdpMediaInfo.class.getClassLoader(),
                new Class[] {SdpMediaInfo.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getAttribute": return "fingerprint".equals(a[0]) ? fingerprint : null;
                        case "isRtcpMux": return true;
                        case "getSdpState": return SdpDirection.sendrecv;
                        default: return null;
                    }
                }));
        return session;
    }

    /** Runs the handshake; the server's remote SDP announces {@code clientFingerprint}. */
    private static SrtpCryptoOffer[] handshake(String clientFingerprint, AtomicReference<String> wrong,
                                               AudioSession[] sessions) throws Exception {
        // The client's SDP announces the fingerprint computeFingerprint gives for SHA-256 with a
        // null argument, with the algorithm in lower case; the server side in
        // sessionsAgreeOnDtls12AndSrtpKeys uses upper case, so both spellings must pass.
        String local = "sha-256 " + CertificateHelper.computeFingerprint("SHA-256", null);
        AudioSession server = session("server", clientFingerprint, wrong);
        AudioSession client = session("client", local, wrong);
        // The sessions are handed back through the array so a caller can inspect the TLS context
        // after the handshake.
        sessions[0] = server;
        sessions[1] = client;
        try (DatagramSocket clientSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket serverSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            InetSocketAddress clientAddress = (InetSocketAddress) clientSocket.getLocalSocketAddress();
            InetSocketAddress serverAddress = (InetSocketAddress) serverSocket.getLocalSocketAddress();
            // Each side blocks until the handshake ends, so the server runs on the common pool
            // while the client runs on the test thread.
            CompletableFuture<SrtpCryptoOffer> serverKeys = CompletableFuture.supplyAsync(() -> {
                try {
                    // Passing true makes this session the DTLS server and false the client,
                    // matching the class comment's controlling side.
                    return server.dtlsKeyAgrement(true, serverSocket, clientAddress);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            SrtpCryptoOffer clientKeys = client.dtlsKeyAgrement(false, clientSocket, serverAddress);
            // The server's result is awaited for at most 10 seconds; a failure there surfaces as
            // an ExecutionException or TimeoutException from get.
            return new SrtpCryptoOffer[] {serverKeys.get(10, TimeUnit.SECONDS), clientKeys};
        }
    }

    @Test
    public void sessionsAgreeOnDtls12AndSrtpKeys() throws Exception {
        AudioSession[] sessions = new AudioSession[2];
        // Upper-case algorithm name, unlike the lower-case one handshake gives the client.
        String local = "SHA-256 " + CertificateHelper.computeFingerprint("SHA-256", null);
        SrtpCryptoOffer[] keys = handshake(local, new AtomicReference<>(), sessions);
        // a client that names no user agent is not held to DTLS 1.0, which current peers refuse
        assertEquals(ProtocolVersion.DTLSv12, sessions[0].getTlsContext().getServerVersion());
        // what one side protects with its out keys, the other reads with its in keys, both ways
        SrtpTransformer server = new SrtpTransformer(keys[0]);
        // keys[0] comes from the server and keys[1] from the client, so each transformer protects
        // with its own out keys and reads with its in keys.
        SrtpTransformer client = new SrtpTransformer(keys[1]);
        // 0x80 sets RTP version 2 with no padding, extension or CSRCs. Byte 1 holds payload type
        // 111 with the marker clear, bytes 2-3 give sequence number 1, byte 11 ends the SSRC (5),
        // and byte 30 is one payload byte.
        byte[] rtp = new byte[40];
        rtp[0] = (byte) 0x80;
        rtp[1] = 111;
        rtp[3] = 1;
        rtp[11] = 5;
        rtp[30] = 42;
        // A clone is transformed so the original array stays unchanged for the comparison,
        // whatever transform does to its input.
        RawPacket fromClient = client.getRtpTransformer().transform(new RawPacket(rtp.clone()));
        assertArrayEquals(rtp, server.getRtpTransformer().reverseTransform(fromClient).getData());
        RawPacket fromServer = server.getRtpTransformer().transform(new RawPacket(rtp.clone()));
        assertArrayEquals(rtp, client.getRtpTransformer().reverseTransform(fromServer).getData());
    }

    @Test
    public void certificateNotMatchingTheFingerprintIsRefused() throws Exception {
        AtomicReference<String> wrong = new AtomicReference<>();
        try {
            // "00:11" matches no certificate, so the exception from the ended handshake is
            // expected and swallowed.
            handshake("SHA-256 00:11", wrong, new AudioSession[2]);
        } catch (Exception expected) {
            // the server ends the handshake with bad_certificate
        }
        assertNotNull(wrong.get());
        // The listener must have been told the peer's actual fingerprint, which is the bare digest
        // without the "SHA-256 " prefix.
        assertEquals(CertificateHelper.computeFingerprint("SHA-256", null), wrong.get());
    }

    @Test
    public void peerWhoseSdpHasNoFingerprintIsRefused() throws Exception {
        try {
            // A null fingerprint makes the SDP proxy return null for the attribute, leaving
            // nothing to check the certificate against.
            handshake(null, new AtomicReference<>(), new AudioSession[2]);
        } catch (Exception expected) {
            // the server ends the handshake with bad_certificate
            return;
        }
        // Reached only when both sides finished the handshake without an exception.
        fail("certificate accepted without a fingerprint to check it against");
    }

    @Test
    public void closingTheMediaSocketEndsAWaitingDtlsReceive() throws Exception {
        // with dtls_use_socket_timeout off (the default) a DTLS receive waits with no limit
        boolean transportNew = Settings.ICE_TRANSPORT_NEW.getValue();
        try {
            // The same check runs once under each transport setting, since each yields a different
            // stun socket class.
            for (boolean newTransport : new boolean[] {true, false}) {
                Settings.ICE_TRANSPORT_NEW.setValue(newTransport);
                IceAgent agent = new IceAgent("close", new MockMediaClient("close"));
                int port;
                // A free port is found by briefly binding and closing a datagram socket.
                try (DatagramSocket probe = new DatagramSocket(0)) {
                    port = probe.getLocalPort();
                }
                IStunSocket socket = ((Component) agent.createComponent(agent.createMediaStream("audio"),
                        Transport.UDP, port, port, port)).getStunSocket();
                Thread reader = new Thread(() -> {
                    try {
                        socket.receive(new DatagramPacket(new byte[1500], 1500));
                    } catch (Exception closed) {
                        // a closed socket ends the receive
                    }
                });
                reader.start();
                // Waits until the reader is parked inside receive, so close hits a receive already
                // blocked; this loop has no deadline of its own.
                while (reader.getState() != Thread.State.WAITING) {
                    Thread.sleep(10);
                }
                socket.close();
                // The reader gets up to 3 seconds to finish after the close, and the agent is
                // freed before the assertion.
                reader.join(3000);
                agent.free();
                assertFalse("receive still waits on a closed " + socket.getClass().getName(), reader.isAlive());
            }
        } finally {
            Settings.ICE_TRANSPORT_NEW.setValue(transportNew);
        }
    }

    @Test
    public void olderTcpSocketConnectsOutToAPassiveRemoteCandidate() throws Exception {
        boolean transportNew = Settings.ICE_TRANSPORT_NEW.getValue();
        // Selects the older transport, whose TCP socket this test covers.
        Settings.ICE_TRANSPORT_NEW.setValue(false);
        IceAgent agent = new IceAgent("tcp", new MockMediaClient("tcp"));
        try (ServerSocket remote = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port;
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
            Component component = (Component) agent.createComponent(agent.createMediaStream("video"), Transport.TCP, port, port, port);
            RemoteCandidate candidate = new RemoteCandidate(new TransportAddress("127.0.0.1", remote.getLocalPort(), Transport.TCP),
                    component, CandidateType.HOST_CANDIDATE, "1", 1L, null);
            candidate.setTcpType(CandidateTcpType.PASSIVE);
            // a passive remote makes this side active: its socket connects out to the remote
            component.addRemoteCandidate(candidate);
            // accept waits up to 3 seconds and throws SocketTimeoutException if the component
            // never connects.
            remote.setSoTimeout(3000);
            try (Socket accepted = remote.accept()) {
                // The connection's source port must equal the component's port, which shows it
                // came from the component's own bound socket.
                assertEquals(port, accepted.getPort());
            }
        } finally {
            agent.free();
            Settings.ICE_TRANSPORT_NEW.setValue(transportNew);
        }
    }

    @Test
    public void twoOpenIceSessionsEachHaveAPortOfTheirOwn() throws Exception {
        IceSession first = new IceSession();
        IceSession second = new IceSession();
        try {
            // Only the first local candidate of each session is compared.
            assertNotEquals(first.getLocalCandidates().get(0).getTransportAddress().getPort(),
                    second.getLocalCandidates().get(0).getTransportAddress().getPort());
        } finally {
            // Both sessions are closed even when the ports are equal.
            first.close();
            second.close();
        }
    }
}
