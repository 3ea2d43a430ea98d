/*
 * Sets up one peer's media connection in order. The constructor takes a pool port and builds an
 * ICE agent with one "bundle" component on it. negotiate stores the remote credentials,
 * fingerprint and tracks, then starts connectivity checks. The package-private fields and methods
 * serve IceStateListener, which this class registers on the agent. Tracks may arrive before or
 * after attachSocket. startTracks runs once a socket is set and creates each audio or video
 * handler at most once. close returns the port and stops every handler.
 */
package com.norvanix.sfu.transport.session;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;
import ch.imvs.sdes4j.srtp.SrtpCryptoSuite;
import ch.imvs.sdes4j.srtp.SrtpKeyParam;
import ch.imvs.sdes4j.srtp.SrtpSessionParam;

import com.norvanix.dtls.CertificateProvider;
import com.norvanix.dtls.DtlsConnection;
import com.norvanix.dtls.DtlsClient;
import com.norvanix.dtls.DtlsTcpTransport;
import com.norvanix.dtls.DtlsTransport;
import com.norvanix.dtls.StunUdpDtlsTransport;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.IceAgent;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.media.MediaPortManagerProvider;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.participant.Endpoint;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtp.rtcp.AudioRtpSession;
import com.norvanix.rtp.rtcp.VideoRtpSession;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.PortAllocator;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.transport.ConnectionListener;
import com.norvanix.sfu.transport.MediaTransport;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.transform.SrtpTransformer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.LocalCandidate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ICE, DTLS and per-track RTP of one peer of the SFU: one bundled ICE stream on a port of the
 * media port pool; when ICE completes (IceStateListener) this side runs the DTLS client
 * handshake, keys SRTP from it and starts an RTP session for each audio and video track, and a
 * data channel over the DTLS transport when the peer has an application track.
 */
public class DefaultMediaTransport implements MediaTransport {

    /**
     * A static pool shared by every transport. Each instance holds one port from construction
     * until close.
     */
    private static final PortAllocator portPool = MediaPortManagerProvider.getManager();

    private final Logger log;
    private final String sessionId;
    private final MediaClient client;
    private final LogProvider logProvider;
    private final int port;
    private final TlsCertificate certificate;
    private final List<Track> tracks = new CopyOnWriteArrayList<>();
    /**
     * One handler per started track. This map is also the check that keeps a track from starting
     * twice.
     */
    private final Map<Track, MediaStreamHandler> handlers = new ConcurrentHashMap<>();
    private final SessionSynchronizer synchronizer;
    final Agent agent;
    final ConnectionListener connectionListener;
    /**
     * Not assigned in this class. negotiate reports it on renegotiation, and startTrack passes it
     * to session.initialize.
     */
    DtlsConnection dtlsConnection;
    /**
     * Volatile because addTracks reads it without the lock to decide whether to start tracks right
     * away.
     */
    private volatile IStunSocket socket;
    /**
     * The remote fingerprint from the first negotiate call. DtlsFingerprintHandler checks it
     * during the handshake.
     */
    private String fingerprint;
    /**
     * Set once, under the negotiate lock. It makes every later negotiate call take the add-tracks
     * path.
     */
    private boolean negotiated;

    public DefaultMediaTransport(String sessionId, MediaClient client, ConnectionListener connectionListener,
                                 LogProvider logProvider) throws IOException {
        this.sessionId = sessionId;
        this.client = client;
        this.connectionListener = connectionListener;
        this.logProvider = logProvider;
        // Falls back to the class logger when no provider is given.
        this.log = logProvider != null ? logProvider.getLogger(DefaultMediaTransport.class) : LoggerFactory.getLogger(DefaultMediaTransport.class);
        try {
            // An allocation failure surfaces as an IOException before the agent or certificate
            // exists.
            this.port = portPool.allocate();
        } catch (PortAllocationException e) {
            throw new IOException("No media port for " + sessionId, e);
        }
        this.synchronizer = new SessionSynchronizer(client, new Stream());
        // Colons in the session id become dashes in the agent name, so "a:b" becomes "a-b".
        agent = new IceAgent(sessionId.replaceAll(":", "-"), client);
        agent.setNominationStrategy(org.ice4j.ice.NominationStrategy.NOMINATE_FIRST_VALID);
        agent.addStateChangeListener(new IceStateListener(this));
        if (Settings.ICE_CONSENT_FRESHNESS.getValue()) {
            agent.setPerformConsentFreshness(true);
        }
        // Uses the first certificate of the provider's chain.
        this.certificate = CertificateProvider.getInstance(null).getCertificate().getCertificateAt(0);
        IceMediaStream stream = agent.createMediaStream("bundle");
        // Preferred, minimum and maximum port are all the allocated port, so the component binds
        // only that port.
        agent.createComponent(stream, Settings.ICE_TCP_TRANSPORT.getValue() ? Transport.TCP : Transport.UDP, port, port, port);
        log.info("Created transport " + sessionId + ", port " + port);
    }

    @Override
    public String getLocalUfrag() {
        return agent.getLocalUfrag();
    }

    @Override
    public int getLocalPort() {
        return port;
    }

    /**
     * The SDP writer puts this value in ice-pwd (MediaSdpBuilder crosses the pair), so it is the
     * local password.
     */
    @Override
    public String getRemoteUfrag() {
        return agent.getLocalPassword();
    }

    /**
     * The SDP writer puts this value in ice-ufrag, so it is the local ufrag.
     */
    @Override
    public String getRemotePassword() {
        return agent.getLocalUfrag();
    }

    @Override
    public TlsCertificate getCertificate() {
        return certificate;
    }

    @Override
    public List<LocalCandidate> getLocalCandidates() {
        List<LocalCandidate> list = new ArrayList<>();
        // Builds a new list on each call from every component of the "bundle" stream.
        for (Component component : agent.getStream("bundle").getComponents()) {
            list.addAll(component.getLocalCandidates());
        }
        return list;
    }

    /**
     * The first call starts ICE with the remote credentials; later calls only add tracks, and end
     * the renegotiation on the DTLS connection already made.
     */
    @Override
    public synchronized void negotiate(String remoteUfrag, String remotePwd, String hash, List<Track> tracks) {
        // On renegotiation, the credentials and fingerprint of this call are ignored. New tracks
        // start at once if the socket is already set, and the listener gets the existing
        // connection again.
        if (negotiated) {
            addTracks(tracks);
            if (dtlsConnection != null) {
                connectionListener.onHandshake(dtlsConnection);
            }
            return;
        }
        negotiated = true;
        this.fingerprint = hash;
        // The tracks are stored before checks start, so attachSocket finds them when ICE
        // completes.
        this.tracks.addAll(tracks);
        // This side is the ICE controlled agent.
        agent.setControlling(false);
        agent.getStream("bundle").setRemoteUfrag(remoteUfrag);
        agent.getStream("bundle").setRemotePassword(remotePwd);
        agent.startConnectivityEstablishment();
        log.info("Negotiated transport " + sessionId + ", tracks " + tracks.size());
    }

    @Override
    public void addTracks(List<Track> tracks) {
        // If this races with attachSocket, startTracks is synchronized and skips tracks that
        // already have a handler, so each track starts once.
        this.tracks.addAll(tracks);
        if (socket != null) {
            startTracks();
        }
    }

    @Override
    public void close() {
        log.info("Close transport " + sessionId + ", port " + port);
        // The port goes back to the pool, then the agent and every handler are stopped, and the
        // handler map is emptied.
        portPool.release(port);
        agent.free();
        for (MediaStreamHandler handler : handlers.values()) {
            handler.stop();
        }
        handlers.clear();
    }

    /**
     * Runs the DTLS client handshake on the ICE socket, as the answerer (its answer names no setup
     * role, which the offerer takes as active), and keys SRTP from it (RFC 5764, 4.2): client key,
     * server key, client salt, server salt; this side sends with the client half.
     */
    DtlsConnection createDtlsSession(IStunSocket stunSocket) throws IOException, StunSocketClosedException {
        InetSocketAddress address = (InetSocketAddress) stunSocket.getRemoteAddress();
        boolean timeout = Settings.DTLS_USE_SOCKET_TIMEOUT.getValue();
        // The DTLS transport follows the socket's transport: TCP framing or UDP.
        DtlsTransport transport = stunSocket.getTransport().equals(Transport.TCP)
                ? new DtlsTcpTransport(stunSocket, address, 1500, timeout)
                : new StunUdpDtlsTransport(stunSocket, address, 1500, timeout);
        // The only SRTP profile offered matches the crypto suite used below.
        UseSRTPData srtpData = new UseSRTPData(new int[] {SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80}, null);
        DtlsClient dtlsClient = new DtlsClient(srtpData, new DtlsFingerprintHandler(fingerprint), new SecureRandom(), false);
        // Blocks until the handshake finishes; a failed handshake throws IOException.
        DatagramTransport dtls = new DTLSClientProtocol().connect(dtlsClient, transport);

        SrtpCryptoSuite suite = new SrtpCryptoSuite("AES_CM_128_HMAC_SHA1_80");
        // For this suite, the 128-bit key gives 16 bytes and the 112-bit salt gives 14, so the
        // material is 60 bytes. The client key is [0,16), the server key [16,32), the client salt
        // [32,46) and the server salt [46,60). Each buffer holds 30 bytes: the key, then the salt.
        int key = suite.getEncKeyLength() / 8;
        int salt = suite.getSaltKeyLength() / 8;
        byte[] material = dtlsClient.getKeyingMaterial();
        byte[] clientKey = new byte[key + salt];
        byte[] serverKey = new byte[key + salt];
        System.arraycopy(material, 0, clientKey, 0, key);
        System.arraycopy(material, 2 * key, clientKey, key, salt);
        System.arraycopy(material, key, serverKey, 0, key);
        System.arraycopy(material, 2 * key + salt, serverKey, key, salt);
        SrtpTransformer srtp = new SrtpTransformer(crypto(suite, serverKey), crypto(suite, clientKey));

        // At most one data channel is created, on the first APPLICATION track, over the same DTLS
        // transport.
        for (Track track : tracks) {
            if (track.getMediaType() == MediaType.APPLICATION) {
                connectionListener.onChannel(new DataChannelHandler(dtls, logProvider));
                break;
            }
        }
        // Every track's RTP session shares these two SRTP transformers.
        return new DtlsConnection() {
            @Override
            public MediaTransformer getRtpTransformer() {
                return srtp.getRtpTransformer();
            }

            @Override
            public MediaTransformer getRtcpTransformer() {
                return srtp.getRtcpTransformer();
            }
        };
    }

    /**
     * Builds one crypto attribute, tag 1, with the combined key and salt given inline.
     */
    private static SrtpCryptoAttribute crypto(SrtpCryptoSuite suite, byte[] keyAndSalt) {
        return new SrtpCryptoAttribute(1, suite, new SrtpKeyParam[] {new SrtpKeyParam("inline", keyAndSalt, 0, 0, 0)},
                (SrtpSessionParam[]) null);
    }

    /**
     * Takes the ICE socket once DTLS is done and starts the tracks known so far.
     */
    void attachSocket(IStunSocket stunSocket) {
        this.socket = stunSocket;
        startTracks();
    }

    /**
     * A group track starts its children and never itself.
     */
    private synchronized void startTracks() {
        for (Track track : tracks) {
            if (track.isGroup()) {
                track.getChildren().forEach(this::startTrack);
            } else {
                startTrack(track);
            }
        }
    }

    private void startTrack(Track track) {
        // APPLICATION tracks get no RTP session; they use the data channel made in
        // createDtlsSession.
        if (handlers.containsKey(track) || track.getMediaType() == MediaType.APPLICATION) {
            return;
        }
        // a track sends under its own SSRC and receives the peer's (its rtx info)
        Endpoint send = Endpoint.forSending(new RtpSsrcInfo(track.getSsrc().getSsrc()), socket);
        Endpoint receive = Endpoint.forReceiving(new RtpSsrcInfo(track.getRtxSsrc().getSsrc()), socket);
        CongestionListener session;
        // Audio gets an audio session. Every other media type gets a configured video session.
        if (track.getMediaType() == MediaType.AUDIO) {
            session = new AudioRtpSession(track.getId(), send, receive, client.getWCSClient(), false);
        } else {
            VideoRtpSession video = new VideoRtpSession(track.getId(), send, receive, client.getWCSClient(), false, true);
            video.configure();
            session = video;
        }
        // The handler is registered before initialize, so a track that fails to initialize is not
        // retried by later startTracks calls.
        handlers.put(track, new MediaStreamHandler(track, session, synchronizer, logProvider));
        // A track without simulcast rids passes an empty list.
        List<String> rids = track.getSimulcastRids() != null ? track.getSimulcastRids() : new ArrayList<>();
        if (!session.initialize(true, dtlsConnection, true, track.getPayloadMap(), true, track.getSsrc().getCname(),
                track.getDirection(), rids, 1)) {
            log.error("Failed to init rtp session for track " + track.getId());
            // A failed track reports onClose for the whole connection.
            connectionListener.onClose();
        }
    }
}
