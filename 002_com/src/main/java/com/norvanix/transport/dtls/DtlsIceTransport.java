/*
 * Per-session ICE and DTLS-SRTP media transport. The constructor takes a port from a shared pool
 * and builds an ICE agent with one stream named bundle, bound to that port; getters expose local
 * credentials, candidates and the certificate. setRemoteCredentials must be called first: it
 * stores the track list, creates the handler map and starts connectivity checks, and later calls
 * only append tracks. performDtlsHandshake runs DTLS over a connected socket as client or server
 * and splits the exported material into SRTP keys. startTracks saves the socket and creates one
 * RTP session per track. close returns the port, frees the agent and closes the handlers.
 */
package com.norvanix.transport.dtls;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;
import ch.imvs.sdes4j.srtp.SrtpCryptoSuite;
import ch.imvs.sdes4j.srtp.SrtpKeyParam;
import ch.imvs.sdes4j.srtp.SrtpSessionParam;

import com.norvanix.participant.Endpoint;
import com.norvanix.srtp.MuxParams;
import com.norvanix.routing.logging.LogProvider;
import com.norvanix.routing.media.track.stats.TrackEventListener;
import com.norvanix.dtls.CertificateProvider;
import com.norvanix.dtls.DtlsClient;
import com.norvanix.dtls.DtlsSrtpServer;
import com.norvanix.dtls.DtlsTcpTransport;
import com.norvanix.dtls.DtlsTransport;
import com.norvanix.dtls.SrtpCryptoOffer;
import com.norvanix.dtls.StunUdpDtlsTransport;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.IceAgent;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.MediaPortManagerProvider;
import com.norvanix.rtp.rtcp.AudioRtpSession;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtp.rtcp.VideoRtpSession;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.PortAllocator;
import com.norvanix.track.model.Track;
import com.norvanix.transport.ice.PacketFilter;
import com.norvanix.transport.ice.TransportSession;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.NominationStrategy;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtlsIceTransport implements TransportSession {

    private static final Logger LOG = LoggerFactory.getLogger(DtlsIceTransport.class);

    private final Logger logger;
    private final String sessionId;
    /**
     * Taken from portPool in the constructor and released in close; getStreamCount returns it.
     */
    private final int port;
    protected final Agent agent;
    private final LogProvider loggerFactory;
    protected final PacketFilter listener;
    /**
     * Null until the first startTracks call.
     */
    private IStunSocket stunSocket = null;
    private final TlsCertificate certificate;
    private TlsContext tlsContext;
    /**
     * Handed to each RTP session's initialize and to listener.accept.
     */
    protected MuxParams dtlsConfig;
    private String remoteId;
    /**
     * Switches setRemoteCredentials from first-time setup to appending tracks.
     */
    private boolean initialized = false;
    /**
     * The list from the first setRemoteCredentials call is kept and appended to, so it must be
     * modifiable.
     */
    private List<Track> tracks;
    /**
     * Created in setRemoteCredentials, so startTracks and addRemoteCandidates need that call
     * first; one handler per started track or sub-track, keyed by the Track object.
     */
    private Map<Track, MediaStreamHandler> sessionsByTrack;
    private final MediaClient client;
    private SessionSynchronizer mediaSession;
    /**
     * Static, so every instance draws ports from the same pool.
     */
    private static final PortAllocator portPool = MediaPortManagerProvider.getManager();

    public DtlsIceTransport(String sessionId, MediaClient client, PacketFilter listener, LogProvider loggerFactory) throws PortAllocationException, IOException {
        this.sessionId = sessionId;
        this.loggerFactory = loggerFactory;
        this.logger = loggerFactory.getLogger(DtlsIceTransport.class);
        this.client = client;
        this.port = portPool.allocate();
        this.listener = listener;
        // Colons become hyphens in the agent name, e.g. a:b gives a-b.
        String name = sessionId.replaceAll(":", "-");
        agent = new IceAgent(name, client);
        // Nominates the first candidate pair that passes checks instead of waiting for a better
        // one.
        agent.setNominationStrategy(org.ice4j.ice.NominationStrategy.NOMINATE_FIRST_VALID);
        agent.addStateChangeListener(new IceStateListener(this));
        if (Settings.ICE_CONSENT_FRESHNESS.getValue()) {
            agent.setPerformConsentFreshness(true);
        }
        // Uses the first certificate of the provider's chain; getDtlsCertificate returns this one.
        this.certificate = CertificateProvider.getInstance(null).getCertificate().getCertificateAt(0);

        // Runs after port is set, because the component is bound to it.
        createBundleStream();

        logger.info("Created transport, port " + getStreamCount());
    }

    @Override
    public String getId() {
        return sessionId;
    }

    @Override
    public int getStreamCount() {
        return port;
    }

    @Override
    public String getPassword() {
        return agent.getLocalPassword();
    }

    @Override
    public String getUfrag() {
        return agent.getLocalUfrag();
    }

    @Override
    public TlsCertificate getDtlsCertificate() {
        return certificate;
    }

    @Override
    public List<LocalCandidate> getLocalCandidates() {
        // Only the bundle stream exists, so this collects every local candidate of its components.
        IceMediaStream stream = agent.getStream("bundle");
        List<LocalCandidate> list = new ArrayList<>();
        for (Component component : stream.getComponents()) {
            list.addAll(component.getLocalCandidates());
        }
        return list;
    }

    @Override
    public void setRemoteCredentials(String remoteId, String ufrag, String password, List<Track> tracks) {
        if (!initialized) {
            this.remoteId = remoteId;
            this.tracks = tracks;
            sessionsByTrack = new ConcurrentHashMap<>(tracks.size());
            mediaSession = new SessionSynchronizer(client, new Stream());
            // isControlling returns false here, so the agent is controlled unless a subclass
            // overrides it.
            agent.setControlling(isControlling());
            agent.getStream("bundle").setRemoteUfrag(ufrag);
            agent.getStream("bundle").setRemotePassword(password);
            // Remote ufrag and password are set on the bundle stream before checks start.
            agent.startConnectivityEstablishment();
            initialized = true;
            logger.info("Initialized transport, tracks size " + this.tracks.size());
        } else {
            // Remote id and credentials of later calls are ignored; only the tracks are used.
            addRemoteCandidates(tracks);
            logger.info("Add tracks (init), size " + tracks.size());
        }
    }

    @Override
    public void addRemoteCandidates(List<Track> tracks) {
        logger.info("Add tracks, size " + tracks.size());
        this.tracks.addAll(tracks);
        // This reuses the socket saved by the last startTracks call; before the handshake has
        // produced one, the tracks are started by that later call instead.
        if (stunSocket != null) {
            startTracks(stunSocket);
        }
        // dtlsConfig is passed on every call, including before any handshake.
        listener.accept(dtlsConfig);
    }

    @Override
    public void close() {
        logger.info("Close transport, port " + port);
        // sessionsByTrack is null when setRemoteCredentials never ran, hence the check below.
        portPool.release(port);
        agent.free();
        if (sessionsByTrack != null) {
            for (MediaStreamHandler session : sessionsByTrack.values()) {
                session.close();
            }
        }
    }

    protected boolean isControlling() {
        return false;
    }

    private IceMediaStream createBundleStream() throws IOException {
        Transport transport = createTransport();
        IceMediaStream stream = agent.createMediaStream("bundle");
        // Preferred, minimum and maximum port are all the allocated port, so the component binds
        // to that port only.
        agent.createComponent(stream, transport, port, port, port);
        return stream;
    }

    private Transport createTransport() {
        return Settings.ICE_TCP_TRANSPORT.getValue() ? Transport.TCP : Transport.UDP;
    }

    protected SrtpCryptoOffer performDtlsHandshake(boolean server, IStunSocket socket) throws IOException, StunSocketClosedException {
        InetSocketAddress address = (InetSocketAddress)socket.getRemoteAddress();
        SecureRandom random = new SecureRandom();

        SrtpCryptoSuite cipherSuite = new SrtpCryptoSuite("AES_CM_128_HMAC_SHA1_80");
        // Lengths are in bits: this suite gives 128 and 112, so each direction's material is (128
        // + 112) / 8 = 30 bytes.
        int keyLength = cipherSuite.getEncKeyLength();
        int saltKeyLength = cipherSuite.getSaltKeyLength();
        byte[] srtpServerMaterial = new byte[(keyLength + saltKeyLength) / 8];
        byte[] srtpClientMaterial = new byte[(keyLength + saltKeyLength) / 8];

        // Only one protection profile is offered, matching the suite above.
        int[] cipherSuites = new int[] {SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80};

        DtlsTransport transport;
        boolean useSocketTimeout = Settings.DTLS_USE_SOCKET_TIMEOUT.getValue();
        // The DTLS transport wrapper follows the socket's transport, TCP or UDP.
        if (socket.getTransport().equals(Transport.TCP)) {
            transport = new DtlsTcpTransport(socket, address, 1500, useSocketTimeout);
        } else {
            transport = new StunUdpDtlsTransport(socket, address, 1500, useSocketTimeout);
        }
        byte[] srtpMaterial;
        try {
            if (!server) {
                DTLSClientProtocol clientProtocol = new DTLSClientProtocol();

                // The client passes 30 random bytes as the second UseSRTPData argument; the server
                // passes null there.
                byte[] key = new byte[(keyLength + saltKeyLength) / 8];
                random.nextBytes(key);
                UseSRTPData srtpData = new UseSRTPData(cipherSuites, key);

                DtlsClient client = new DtlsClient(srtpData, new DtlsAlertLogger(remoteId), random, false);
                clientProtocol.connect(client, transport);

                // Keying material and TLS context come from whichever role ran; tlsContext is kept
                // in the field.
                srtpMaterial = client.getKeyingMaterial();
                tlsContext = client.getTlsContext();
            } else {
                DTLSServerProtocol serverProtocol = new DTLSServerProtocol();

                UseSRTPData srtpData = new UseSRTPData(cipherSuites, null);
                DtlsSrtpServer server1 = new DtlsSrtpServer(srtpData, new DtlsAlertLogger(remoteId), random);
                serverProtocol.accept(server1, transport);

                srtpMaterial = server1.getKeyingMaterial();
                tlsContext = server1.getTlsContext();
            }
        } catch (TlsFatalAlert e) {
            // Unwrapping gives callers the socket-closed exception itself instead of a TLS alert.
            if (e.getCause() instanceof StunSocketClosedException) {
                // удаленная сторона отключилась, dtls hadshake не завершен
                throw (StunSocketClosedException) e.getCause();
            }
            throw e;
        } catch (Exception e) {
            // Other failures are logged at info with the stack trace only at debug, then rethrown
            // unchanged.
            logger.info("Failed to create dtls protocol, mediaSession " + getId() + " , " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Stack", e);
            }
            throw e;
        }

        // Exported material is laid out as client key, server key, client salt, server salt: with
        // 16-byte keys and 14-byte salts that is bytes 0-15, 16-31, 32-45 and 46-59.
        System.arraycopy(srtpMaterial, 0, srtpClientMaterial, 0, keyLength / 8);
        System.arraycopy(srtpMaterial, 2 * keyLength / 8, srtpClientMaterial, keyLength / 8, saltKeyLength / 8);
        System.arraycopy(srtpMaterial, keyLength / 8, srtpServerMaterial, 0, keyLength / 8);
        System.arraycopy(srtpMaterial, 2 * keyLength / 8 + saltKeyLength / 8, srtpServerMaterial, keyLength / 8,
                saltKeyLength / 8);

        byte[] localKey, remoteKey;
        // Each side's local key is its own role's material and its remote key is the peer's.
        if (server) {
            localKey = srtpServerMaterial;
            remoteKey = srtpClientMaterial;
        } else {
            localKey = srtpClientMaterial;
            remoteKey = srtpServerMaterial;
        }

        SrtpCryptoAttribute localAttribute = new SrtpCryptoAttribute(1, cipherSuite,
                new SrtpKeyParam[] {new SrtpKeyParam("inline", localKey, 0, 0, 0)} , (SrtpSessionParam[]) null);

        SrtpCryptoAttribute remoteAttribute = new SrtpCryptoAttribute(1, cipherSuite,
                new SrtpKeyParam[] {new SrtpKeyParam("inline", remoteKey, 0, 0, 0)} , (SrtpSessionParam[]) null);

        // Remote attribute comes first, local second.
        return new SrtpCryptoOffer(remoteAttribute, localAttribute);
    }

    protected void startTracks(IStunSocket socket) {
        // Saved before the loop so later addRemoteCandidates calls can start tracks on the same
        // socket.
        stunSocket = socket;
        for (Track t : tracks) {
            // Composite tracks are expanded one level; only their sub-tracks get RTP sessions.
            if (t.isComposite()) {
                for (Track track : t.getSubTracks()) {
                    startTrackIfAbsent(track);
                }
            } else {
                startTrackIfAbsent(t);
            }
        }
    }

    private void startTrackIfAbsent(Track track) {
        // Tracks that already have a handler are skipped, so repeated startTracks calls start only
        // new tracks.
        if (!sessionsByTrack.containsKey(track)) {
            createRtpSession(track, stunSocket);
        }
    }

    private void createRtpSession(Track track, IStunSocket socket) {
        // E.g. id v1 with label camera front gives session name v1-camera.
        String sessionName = track.getId();
        if (track.getLabel() != null) {
            // A label with no space is used whole.
            int space = track.getLabel().indexOf(" ");
            sessionName += "-" + (space < 0 ? track.getLabel() : track.getLabel().substring(0, space));
        }
        logger.info("Create rtp session " + sessionName + " for track " + track);
        Endpoint send = Endpoint.forSending(track.getSendParams(), socket);
        Endpoint recv = Endpoint.forReceiving(track.getReceiveParams(), socket);
        // Statistics are off for both audio and video sessions.
        boolean enableStats = false;
        CongestionListener session = null;
        boolean isVideo = false;
        switch (track.getType()) {
            case AUDIO:
                session = new AudioRtpSession(sessionName, send, recv, client.getWCSClient(), enableStats);
                break;
            case VIDEO:
                isVideo = true;
                VideoRtpSession videoSession = new VideoRtpSession(sessionName, send, recv, client.getWCSClient(), enableStats, true);
                videoSession.configure();
                session = videoSession;
                break;
            case DATA:
                // Data tracks get no handler, so each later startTracks call reaches this branch
                // again.
                logger.error("Failed to create rtp session for data type");
                return;
            default:
                break;
        }
        // Registered before initialize, so a track whose session fails to initialize still counts
        // as started and is not retried.
        sessionsByTrack.put(track, new MediaStreamHandler(track, session, mediaSession, loggerFactory));
        // Send-side track events are forwarded to the RTP session.
        track.getSendStats().setListener((TrackEventListener) session::handleTrackEvent);

        List<String> labels = new ArrayList<>();
        if (track.getLabel() != null) {
            labels.add(track.getLabel());
        }
        // The label list is empty when the track has no label.
        boolean result = session.initialize(true, dtlsConfig, isVideo, track.getCodecs(), true, track.getMid(), track.getLocalState(), labels, 1);
        if (!result) {
            try {
                logger.error("Failed to init rtp session");
                // Failure is reported through onReject; an exception from the listener is logged
                // and not propagated.
                listener.onReject();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

    }

}
