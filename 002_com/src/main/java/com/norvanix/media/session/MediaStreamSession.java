/*
 * Handles one audio or video stream inside a larger media session. It holds the parsed remote SDP,
 * the local port and the codec settings, builds the RTP/RTCP session object, and can negotiate
 * SRTP keys over DTLS. The calls depend on order: preInit creates rtpParticipantInfo and sets the
 * port, security, mux and codecs; setMediaProcessor stores the remote description, which the ICE
 * path dereferences; then initSessionAndPlayer either uses the first ICE component's STUN socket
 * or the SDP addresses and hands both endpoints to the subclass. With ICE and security enabled,
 * the DTLS exchange or the SDP crypto lines become the transformEngine used by the subclass. The
 * class also serves as the DTLS alert listener and forwards recorder calls and injected RTP/RTCP
 * packets.
 */
package com.norvanix.media.session;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;
import ch.imvs.sdes4j.srtp.SrtpCryptoSuite;
import ch.imvs.sdes4j.srtp.SrtpKeyParam;

import com.norvanix.participant.Endpoint;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtp.rtcp.LegacyRtcpSession;
import com.norvanix.rtp.rtcp.NewRtcpSession;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.rtcp.RtpPacketListener;
import com.norvanix.srtp.MuxParams;
import com.norvanix.srtp.transform.SrtpTransformer;
import com.norvanix.dtls.AlertListener;
import com.norvanix.dtls.DtlsClient;
import com.norvanix.dtls.DtlsDatagramTransport;
import com.norvanix.dtls.DtlsSrtpServer;
import com.norvanix.dtls.DtlsTcpTransport;
import com.norvanix.dtls.DtlsTransport;
import com.norvanix.dtls.SrtpCryptoOffer;
import com.norvanix.dtls.StunUdpDtlsTransport;
import com.norvanix.ice.Component;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.media.rtp.recorder.Recorder;
import com.norvanix.media.exception.MediaException;
import com.norvanix.media.PlayerType;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.output.avcc.CustomAvccRelay;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.sdp2.BaseSdpBuilder;
import com.norvanix.media.session2.DescriptionConfig;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SessionState;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtsp.session.RtspSession;
import com.norvanix.relay.tcp.TcpRelaySession;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;

import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.UseSRTPData;
import org.ice4j.Transport;
import org.ice4j.ice.IceMediaStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for session initialization and connection.
 *
 * @param <T> packet type
 */
public abstract class MediaStreamSession<T> implements AlertListener {

    /**
     * Shared logger for DTLS handshake failures in dtlsKeyAgrementWithStunSocket, separate from
     * the per-client log field.
     */
    private static final String SESSION_LOGGER_NAME = "Session";
    private static final Logger sessionLog = LoggerFactory.getLogger(SESSION_LOGGER_NAME);
    
    /**
     * Receives only the alerts that onAlert judges critical, together with the client browser
     * version.
     */
    private static final String DTLS_LOGGER_NAME = "DtlsError";
    private static final Logger dtlsLog = LoggerFactory.getLogger(DTLS_LOGGER_NAME);

    /**
     * Максимальный размер датаграммы
     */
    public static final int MTU = 1500;
    
    /**
     * getLogPrefix picks one of these prefixes for the port and DTLS log lines.
     */
    private static final String VIDEO_PREFIX = "Video: ";
    private static final String AUDIO_PREFIX = "Audio: ";

    /**
     * Per-client logger, fetched in the constructor from the client under the same name as
     * sessionLog.
     */
    private Logger log;

    protected MediaSession mediaSession;

    /**
     * Информация о медиа сессии, полученная из SDP
     */
    protected SdpMediaInfo mediaProcessor;

    /**
     * Stays -1 until preInit or setLocalPort sets it. It is the RTP port in SDP and the base for
     * the non-muxed RTCP port.
     */
    protected int localPort = -1;

    protected IceMediaStream iceMediaStream;

    /**
     * Set first by preInit and then replaced by the remote value in setMediaProcessor. The ICE
     * path requires it to be true.
     */
    protected boolean rtcpMux;

    protected boolean secured;

    protected CongestionListener rtpSession;
    protected MediaClient mediaClient;

    /**
     * Local SDP direction, passed to rtpSession.initialize. remoteSdpState below comes from the
     * remote description.
     */
    SdpDirection sdpState;

    SdpDirection remoteSdpState;

    /**
     * Created lazily by getOutCryptoAttribute and kept, so later calls return the same key.
     */
    protected SrtpCryptoAttribute outCryptoAttribute;

    /**
     * Volatile so that a change made on one thread is seen by packet-handling threads without
     * locking.
     */
    protected volatile boolean terminated = false;

    /**
     * Replaced on every preInit. Local endpoints and the SDP builder read it.
     */
    protected RtpSsrcInfo rtpParticipantInfo;

    protected Codecs codecs;

    /**
     * Overwritten from DescriptionConfig on each getMediaDescription call.
     */
    protected MediaStreamSession proxySession;
    /**
     * Fixed at construction and passed unchanged to the SDP builder in getMediaDescription.
     */
    private final int mediaType;

    protected Recorder recorder;

    protected boolean sendAllowed;

    protected boolean tcpRelay;

    /**
     * Starts true and changes only through setFirstPacket; this class never resets it.
     */
    protected boolean isFirstPacket = true;

    /**
     * Guards printPort so the port is logged at most once for each session object.
     */
    private boolean portPrinted = false;
    
    /**
     * True when the owning client is an RtspSession. initStreamer then keeps an endpoint that
     * already has a port.
     */
    private boolean serverSideClient;

    /**
     * Built in initSessionWithIce from the DTLS or SDP keys. It stays null for unsecured streams
     * and for the non-ICE path.
     */
    protected MuxParams transformEngine;
    
    private String mediaStreamId;

    /**
     * Содержит сведения о соединении.
     */
    private TlsContext tlsContext;

    /**
     * Key copies kept by storeKeyingMaterial when info logging is off, until printCachedKeys
     * consumes them.
     */
    private byte[] cachedServerKey;
    private byte[] cachedClientKey;

    /**
     * Only stored and returned here. The transport code that reads it acts on it.
     */
    private boolean suppressTransportCreation = false;

    /**
     * Базовые методы и поля для управлением медиа данными сессии.
     *
     * @param mediaSession - Объединение нескольких сессий(аудио и видео) для формирования одного ответа.
     * @param mediaType - Тип медиа сессии
     */
    protected MediaStreamSession(MediaSession mediaSession, int mediaType) {
        this.mediaSession = mediaSession;
        mediaClient = this.mediaSession.getMediaClient();
        // Decided once at construction. A relay attached to the media session later does not
        // change isTcpRelay.
        tcpRelay = mediaSession.getTcpRelaySession() != null;
        log = mediaClient.getWCSClient().getLogger(SESSION_LOGGER_NAME);
        // Identifies an RTSP-side client, which initStreamer and both RTCP session constructors
        // treat differently.
        serverSideClient = mediaClient.getWCSClient().getClient() instanceof RtspSession;
        this.mediaType = mediaType;
    }

    /**
     * Инициализация параметров сессии до получения описания
     *
     * @param port      порт streamer
     * @param isSecured параметр указывающий на использование crypto в медиа сессии
     * @param rtspMux   параметр указывающий на мультиплексирование медиа данных сессии
     * @param codecs    список кодеков поддерживаемых медиа сессий
     */

    protected void preInit(int port, boolean isSecured, boolean rtspMux, Codecs codecs) {
        if (log.isDebugEnabled()) {
            log.debug("preInit port:" + port + " secured:" + isSecured + " rtspMux:" + rtspMux);
        }
        // A new SSRC info object on each call, so repeating preInit discards the previous local
        // SSRC data.
        rtpParticipantInfo = (new RtpSsrcInfo());
        secured = isSecured;
        localPort = port;
        rtcpMux = rtspMux;
        this.codecs = codecs;
        // Checked only when assertions are enabled, and after the field is already set, so a null
        // codecs list is still stored.
        assert codecs != null;
    }
    
    protected void newRtpSession(Endpoint localEndpoint,
    		Endpoint remoteEndpoint,
    		MuxParams transform,
            RtpPacketListener packetListener,
            RtcpPacketListener statListener,
            String vp9SdpLine) throws PortAllocationException {
    	// The new RTCP implementation is used only when the setting is on and the media session is
    	// RTC. Otherwise the legacy session is built, without a video flag or a bitrate range.
    	if (Settings.USE_NEW_RTCP.getValue() && mediaSession.isRtc()) {
    		
            NewRtcpSession newRtcpSession = new NewRtcpSession(getId(),
            		localEndpoint, remoteEndpoint,            		
            		mediaClient.getWCSClient(), serverSideClient, this instanceof VideoSession);
 
            if (this instanceof VideoSession) {

                VideoFormat selVideoFormat = ((VideoSession)this).getVideoFormat();
                log.info("Set video remote min bitrate - " + selVideoFormat.getPlayerMinBitrate() +
                        "; max bitrate - " + selVideoFormat.getPlayerMaxBitrate() );

                // The player bitrates are multiplied by 1000 as longs, so a range of 300 to 2500
                // becomes 300000 to 2500000.
                newRtcpSession.setBitrateRange(selVideoFormat.getPlayerMinBitrate() * 1000L,
                        selVideoFormat.getPlayerMaxBitrate() * 1000L);
            }
            rtpSession = newRtcpSession;
        } else {
        	rtpSession = new LegacyRtcpSession(getId(),
        			localEndpoint, remoteEndpoint,
        			mediaClient.getWCSClient(), serverSideClient);
        }
        // Listeners are attached before the possible early return below, so a session that skips
        // initialization still has them.
        rtpSession.setRtpPacketListener(packetListener);
        rtpSession.setRtcpPacketListener(statListener);
        
        // Initialization is skipped only when the always-init setting is off, the provider is
        // Flash, MSE or HLS, and the call is not SIP. For example, an MSE viewer without SIP
        // returns here with an uninitialized rtpSession.
        if (!Settings.RTP_SESSION_INIT_ALWAYS.getValue().booleanValue()) {
            //Нет оснований инициализировать rtp сессию, если и так всё ок
            String mediaProviderType = getMediaSession().getMediaProvider();

            if (PlayerType.isFlash(mediaProviderType) ||
                    PlayerType.isMse(mediaProviderType) ||
                    PlayerType.isHls(mediaProviderType)) {
                //Пропускаем инициализацию, если это не SIP звонок
                if (!getMediaSession().isSipCall()) {
                    log.info("Skip rtp session initialization");
                    return;
                }
            }
        }

        // Without a remote description, the extension map and SDP lines stay empty, and any VP9
        // line is ignored.
        Map<Integer, HeaderExtensionType> extensionMap = new HashMap<>();
        List<String> sdpLines = new ArrayList<>();

        if (mediaProcessor != null) {
            extensionMap = mediaProcessor.getExtensionMap();
            if (vp9SdpLine != null) {
                sdpLines.add(vp9SdpLine);
            }
        } 

        // A false result means the session could not be created on the endpoints. Listeners are
        // told first, then a PortAllocationException naming localPort is thrown.
        if (!rtpSession.initialize(rtcpMux, transform, this instanceof VideoSession, extensionMap, mediaSession.isBundle(), null, getSdpState(), sdpLines,
                mediaSession.getActiveMediaComponentsValue())) {
            // Exceptions from listeners are logged and swallowed, so the PortAllocationException
            // below is still thrown.
            try {
                for (SessionListener listener : mediaSession.getSessionEventListeners()) {
                    listener.onSessionCreationProblem(localEndpoint.getAddress().toString());
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            throw new PortAllocationException("Can not create session on " + localPort + " port");
        }
    }
    
    public CongestionListener getRtpSession() {
        return rtpSession;
    }

    public SdpDirection getSdpState() {
        return sdpState;
    }

    public void setSendAllowed(boolean sendAllowed) {
        this.sendAllowed = sendAllowed;
    }

    public void setSdpState(SdpDirection sdpState) {
        this.sdpState = sdpState;
    }

    public SdpDirection getRemoteSdpState() {
        return remoteSdpState;
    }

    public void setRemoteSdpState(SdpDirection remoteSdpState) {
        this.remoteSdpState = remoteSdpState;
    }

    /**
     * @return текущий кодек сессии
     */
    public abstract Codec getCurrentCodec();

    public Codecs getCodecs() {
        return codecs;
    }

    /**
     * Set codecs supported by the local endpoint for this session
     * @see Codecs
     * @param codecs list of supported codecs
     */
    public void setCodecs(Codecs codecs) {
        this.codecs = codecs;
    }

    public MediaClient getMediaClient() {
        return mediaClient;
    }

    public void setMediaClient(MediaClient mediaClient) {
        this.mediaClient = mediaClient;
    }

    public void setIceMediaStream(IceMediaStream stream) {
        this.iceMediaStream = stream;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public MediaSession getMediaSession() {
        return mediaSession;
    }

    public String getId() {
        return mediaSession.getId();
    }

    public SdpMediaInfo getMediaProcessor() {
        return mediaProcessor;
    }

    @Override
    public void onAlert(short alertLevel, short alertDescription, String message,
                        Throwable cause) {
    	// Description 0 is the TLS close_notify alert, so only other alerts start out as critical.
    	boolean alertIsCritical = 0 != alertDescription; //Ошибка критична, если произошла не из-за
    														//прерывание соединения по флагу close_notify
    	if (null != iceMediaStream) { 
    		// When ICE is in use, the first component's socket state decides. An alert is critical
    		// only while that socket is still open, even close_notify, and no alert is critical
    		// once it is closed.
    		Component comp = (Component)iceMediaStream.getComponents().get(0);
    		if (null != comp.getStunSocket()){
    			alertIsCritical = !comp.getStunSocket().isClosed();
    		}
    	}
    	// Critical alerts go to the DTLS log and to every session listener. Other alerts are
    	// dropped silently.
    	if (alertIsCritical) {
    		dtlsLog.error("User-agent: " + mediaClient.getWCSClient().getClientConfig().getClientBrowserVersion()
    				+ "; alert level: " + alertLevel
    				+ "; alert description: " + alertDescription
    				+ "; message: " + message, cause);
    		
    		for (SessionListener listener : getMediaSession().getSessionEventListeners()) {
    			listener.onDtlsAlert(alertLevel, alertDescription, message, cause);
    		}
    	}
    }

    @Override
    public void onWrongFingerprint(String expected, String actual) {
        for (SessionListener listener : getMediaSession().getSessionEventListeners()) {
            listener.onWrongFingerprint(expected, actual);
        }
    }

    @Override
    public String getFingerprint() {
        return mediaProcessor.getAttribute("fingerprint");
    }

    /**
     * Looks up the client's browser version in the DTLS 1.0 user-agent list. The result is handed
     * to DtlsClient, so only the client role is affected.
     */
    private boolean usesLegacyBrowserDtls() {
        Dtls10UserAgentList userAgentList = Dtls10UserAgentList.getInstance();
        return userAgentList.isDtls10UserAgent(mediaClient.getWCSClient().getClientConfig().getClientBrowserVersion());
    }


    /**
     * Инициализация key agreement DTLS
     *
     * @param isControlling взаимодействие с ICE
     * @param rtpSocket сокет передачи данных DTLS в зависимости от управления передачей данных
     * @param address адрес сокета DTLS
     * @return входящие и исходящие параметры SRTP
     * @throws IOException
     */
    public SrtpCryptoOffer dtlsKeyAgrement(boolean isControlling, DatagramSocket rtpSocket,
                                           InetSocketAddress address) throws IOException {
        // Old handshake over a plain DatagramSocket. The key split and direction choice are the
        // same as in dtlsKeyAgrementWithStunSocket.
        SecureRandom r = new SecureRandom();
        int cipherKeySize = DtlsClient.srtpCryptoSuite.getEncKeyLength();
        int cipherSaltSize = DtlsClient.srtpCryptoSuite.getSaltKeyLength();
        // Each SRTP master key holds the cipher key followed by the salt. Both lengths are in
        // bits, hence the division by 8.
        byte[] clientKey = new byte[(cipherKeySize + cipherSaltSize) / 8];
        byte[] serverKey = new byte[(cipherKeySize + cipherSaltSize) / 8];

        // AES128_CM_HMAC_SHA1_80 is the only SRTP protection profile offered or accepted.
        int[] ciphers = new int[]{SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80};
        //создаем клиента или сервер для получения ключей
        byte[] keyingMaterial = null;
        boolean useSocketTimeout = Settings.DTLS_USE_SOCKET_TIMEOUT.getValue();
        // Datagrams are capped at MTU, and the setting decides whether socket timeouts apply
        // during the handshake.
        DtlsDatagramTransport dtlsDatagramTransport = new DtlsDatagramTransport(rtpSocket, address, MTU, useSocketTimeout);
        // The side that is not ICE-controlling acts as the DTLS client. The controlling side
        // accepts as the server.
        if (!isControlling) {
            DTLSClientProtocol clientProtocol = new DTLSClientProtocol();
            //делаем дополнительный ключ
            final byte[] commonClientKey = new byte[(cipherKeySize + cipherSaltSize) / 8];
            // Random bytes of master-key size, passed to UseSRTPData as the use_srtp MKI value.
            // The server side passes null.
            r.nextBytes(commonClientKey);
            UseSRTPData data = new UseSRTPData(ciphers, commonClientKey);
            DtlsClient dtlsClient = new DtlsClient(data, this, r, usesLegacyBrowserDtls());
            clientProtocol.connect(dtlsClient, dtlsDatagramTransport);
            keyingMaterial = dtlsClient.getKeyingMaterial();

            // Kept after the handshake so getTlsContext can expose the connection, for example its
            // certificates.
            tlsContext = dtlsClient.getTlsContext();
        } else {
            // The server blocks in accept until the client's handshake finishes or fails. The
            // exception then propagates to the caller.
            DTLSServerProtocol serverProtocol = new DTLSServerProtocol();
            UseSRTPData data = new UseSRTPData(ciphers, null);
            DtlsSrtpServer dtlsServer = new DtlsSrtpServer(data, this, r);
            serverProtocol.accept(dtlsServer, dtlsDatagramTransport);
            keyingMaterial = dtlsServer.getKeyingMaterial();

            tlsContext = dtlsServer.getTlsContext();
        }



        // The exported material is client key, server key, client salt, server salt. The client
        // master key is the first key followed by the first salt.
        System.arraycopy(keyingMaterial, 0, clientKey, 0, cipherKeySize / 8);
        System.arraycopy(keyingMaterial, 2 * cipherKeySize / 8, clientKey, cipherKeySize / 8,
                cipherSaltSize / 8);

        // The server master key is the second key (after the client key) followed by the second
        // salt (after the client salt).
        System.arraycopy(keyingMaterial, cipherKeySize / 8, serverKey, 0, cipherKeySize / 8);
        System.arraycopy(keyingMaterial, 2 * cipherKeySize / 8 + cipherSaltSize / 8, serverKey,
                cipherKeySize / 8, cipherSaltSize / 8);

        // Only logs that DTLS connected, or caches the keys when info logging is off.
        storeKeyingMaterial(serverKey, clientKey);


        SrtpCryptoAttribute outCrypto;
        byte[] outKey;
        byte[] inKey;

        // Each side encrypts outgoing media with its own role's key and decrypts with the peer's.
        // The controlling (server) side sends with serverKey.
        if (isControlling) {
            outKey = serverKey;
            inKey = clientKey;
        } else {
            outKey = clientKey;
            inKey = serverKey;
        }
        // Tag 1 and a single inline key with no lifetime or MKI, the same layout as an SDES crypto
        // line.
        outCrypto = new SrtpCryptoAttribute(1,
                DtlsClient.srtpCryptoSuite,
                new SrtpKeyParam[]{new SrtpKeyParam("inline", outKey, 0, 0, 0)},
                null);
        SrtpCryptoAttribute inCrypto = new SrtpCryptoAttribute(1,
                DtlsClient.srtpCryptoSuite,
                new SrtpKeyParam[]{new SrtpKeyParam("inline", inKey, 0, 0, 0)},
                null);

        return new SrtpCryptoOffer(inCrypto, outCrypto);
    }


    /**
     * Инициализация key agreement DTLS с использованием передачи данных стан сокета
     *
     * @param isControlling взаимодействие с ICE
     * @param rtpSocket сокет передачи данных DTLS в зависимости от управления передачей данных
     * @param address адрес сокета DTLS
     * @return входящие и исходящие параметры SRTP
     * @throws IOException
     * @throws StunSocketClosedException
     */
    public SrtpCryptoOffer dtlsKeyAgrementWithStunSocket(boolean isControlling, IStunSocket rtpSocket,
                                                         InetSocketAddress address) throws IOException, StunSocketClosedException {

        // DTLS_STARTED is logged here. DTLS_COMPLETE follows on success or on failure, with the
        // error message added on failure.
        RemoteEventLogger.getInstance().logStreamEvent(mediaSession.getStream(), SessionState.DTLS_STARTED, getClass().getName());
        SecureRandom r = new SecureRandom();
        // The suite is fixed here, so the key sizes are known: 128 key bits plus 112 salt bits.
        SrtpCryptoSuite srtpCryptoSuite = new SrtpCryptoSuite("AES_CM_128_HMAC_SHA1_80");
        int cipherKeySize = srtpCryptoSuite.getEncKeyLength();
        int cipherSaltSize = srtpCryptoSuite.getSaltKeyLength();
        // (128 + 112) / 8 = 30 bytes per master key. The split below reads 60 bytes of keying
        // material: keys at 0 and 16, salts at 32 and 46.
        byte[] clientKey = new byte[(cipherKeySize + cipherSaltSize) / 8];
        byte[] serverKey = new byte[(cipherKeySize + cipherSaltSize) / 8];

        int[] ciphers = new int[]{SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80};
        //создаем клиента или сервер для получения ключей
        byte[] keyingMaterial;
        // определяем использование транспорта для чтения и записи 
        DtlsTransport dtlsTransport = null;
        boolean useSocketTimeout = Settings.DTLS_USE_SOCKET_TIMEOUT.getValue();
        // The DTLS transport follows the socket's ICE transport: TCP framing for TCP candidates,
        // the STUN-aware UDP transport otherwise.
        if (rtpSocket.getTransport().equals(Transport.TCP)) {
        	dtlsTransport = new DtlsTcpTransport(rtpSocket, address, MTU, useSocketTimeout);
        } else { // UDP
        	dtlsTransport = new StunUdpDtlsTransport(rtpSocket, address, MTU, useSocketTimeout);
        }
        // Both handshake roles share one error path, so a failed connect or accept always logs
        // DTLS_COMPLETE with the error message.
        try {
	        if (!isControlling) {
	            DTLSClientProtocol clientProtocol = new DTLSClientProtocol();
	            //делаем дополнительный ключ
	            final byte[] commonClientKey = new byte[(cipherKeySize + cipherSaltSize) / 8];
	            r.nextBytes(commonClientKey);
	            UseSRTPData data = new UseSRTPData(ciphers, commonClientKey);
	            DtlsClient dtlsClient = new DtlsClient(data, this, r, usesLegacyBrowserDtls());
	            clientProtocol.connect(dtlsClient, dtlsTransport);
	            keyingMaterial = dtlsClient.getKeyingMaterial();
	            tlsContext = dtlsClient.getTlsContext();
	        } else {
	            DTLSServerProtocol serverProtocol = new DTLSServerProtocol();
	            UseSRTPData data = new UseSRTPData(ciphers, null);
	            DtlsSrtpServer dtlsServer = new DtlsSrtpServer(data, this, r);
	            serverProtocol.accept(dtlsServer, dtlsTransport);
	            keyingMaterial = dtlsServer.getKeyingMaterial();
	
	            tlsContext = dtlsServer.getTlsContext();
	        }
        } catch (TlsFatalAlert e) {
        	// если socket закрыт нужно вернуть исключение
        	RemoteEventLogger.getInstance().logStreamEvent(mediaSession.getStream(), SessionState.DTLS_COMPLETE, getClass().getName() + ":" + e.getMessage());
        	// A fatal alert caused by a closed STUN socket is unwrapped and rethrown as
        	// StunSocketClosedException, so callers can tell a closed socket from a handshake
        	// error.
        	if (e.getCause() instanceof StunSocketClosedException) 
        		throw (StunSocketClosedException)e.getCause();
            throw e;
        } catch (Exception e) {
        	// Other failures are logged at info level, with a stack trace only at debug, and
        	// rethrown unchanged.
        	RemoteEventLogger.getInstance().logStreamEvent(mediaSession.getStream(), SessionState.DTLS_COMPLETE, getClass().getName() + ":" + e.getMessage());
            sessionLog.info("Failed to create dtls protocol, mediaSession " + getId() + " , " + e.getMessage());
        	if (sessionLog.isDebugEnabled()) {
                sessionLog.debug("Stack", e);
        	}
            throw e;
        }
        
        
        // Same split as in dtlsKeyAgrement. With 128/112-bit sizes, the client gets bytes 0–15 and
        // 32–45, and the server gets bytes 16–31 and 46–59.
        System.arraycopy(keyingMaterial, 0, clientKey, 0, cipherKeySize / 8);
        System.arraycopy(keyingMaterial, 2 * cipherKeySize / 8, clientKey, cipherKeySize / 8,
                cipherSaltSize / 8);

        System.arraycopy(keyingMaterial, cipherKeySize / 8, serverKey, 0, cipherKeySize / 8);
        System.arraycopy(keyingMaterial, 2 * cipherKeySize / 8 + cipherSaltSize / 8, serverKey,
                cipherKeySize / 8, cipherSaltSize / 8);

        storeKeyingMaterial(serverKey, clientKey);

        SrtpCryptoAttribute outCrypto;
        byte[] outKey;
        byte[] inKey;

        if (isControlling) {
            outKey = serverKey;
            inKey = clientKey;
        } else {
            outKey = clientKey;
            inKey = serverKey;
        }
        outCrypto = new SrtpCryptoAttribute(1,
                srtpCryptoSuite,
                new SrtpKeyParam[]{new SrtpKeyParam("inline", outKey, 0, 0, 0)},
                null);
        SrtpCryptoAttribute inCrypto = new SrtpCryptoAttribute(1,
                srtpCryptoSuite,
                new SrtpKeyParam[]{new SrtpKeyParam("inline", inKey, 0, 0, 0)},
                null);

        // Logged only after both crypto attributes are built, so DTLS_COMPLETE with no message
        // means the keys are ready.
        RemoteEventLogger.getInstance().logStreamEvent(mediaSession.getStream(), SessionState.DTLS_COMPLETE, getClass().getName());
        return new SrtpCryptoOffer(inCrypto, outCrypto);
    }

    public MediaDescription getMediaDescription(Connection connection, DescriptionConfig descriptionConfig)
            throws IOException {

        if (log.isDebugEnabled()) {
            log.debug("createLocalSDP mediaPort: " + this.localPort + " sdpState: " + descriptionConfig.getSdpState());
        }
        // The proxy session is replaced on every description request, even if building the
        // description then fails.
        proxySession = descriptionConfig.getSession();

        BaseSdpBuilder sdpBuilder = newSdpFactory();
        try {
            return sdpBuilder.createMediaDescription2(mediaProcessor, connection, descriptionConfig,
                    rtpParticipantInfo, rtcpMux, getConfiguredExtensions(), mediaType);
        } catch (SdpException e) {
            // After the error is logged, the method returns null, so callers must handle a missing
            // media description.
            log.error(e.getMessage(), e);
        }

        // в случае ошибки возвращаем нулл ...
        return null;
    }

    /**
     * Список configured extensions по умолчанию
     * @return возвращает пустой лист. Переопределяется в потомках.
     */
    public List<HeaderExtensionType> getConfiguredExtensions() {
        // Subclasses override this method to advertise RTP header extensions in the local SDP.
        return Collections.emptyList();
    }

    public SrtpCryptoAttribute getOutCryptoAttribute() {
        // Unsecured sessions never produce a crypto attribute.
        if (!secured) {
            return null;
        }

        // The first call makes a random 30-byte master key and salt. Later calls return the same
        // attribute, so the SDP offer and the SRTP transformer use one key.
        if (outCryptoAttribute == null) {
            SrtpCryptoSuite srtpCryptoSuite = new SrtpCryptoSuite("AES_CM_128_HMAC_SHA1_80");
            // случайный мастер-ключ и соль для исходящего потока
            byte[] masterKey = new byte[(srtpCryptoSuite.getEncKeyLength() + srtpCryptoSuite.getSaltKeyLength()) / 8];
            new SecureRandom().nextBytes(masterKey);
            outCryptoAttribute = new SrtpCryptoAttribute(1,
                    srtpCryptoSuite,
                    new SrtpKeyParam[]{new SrtpKeyParam("inline", masterKey, 0, 0, 0)}, null);
        }

        return outCryptoAttribute;
    }

    public abstract BaseSdpBuilder newSdpFactory();

    public void setMediaProcessor(SdpMediaInfo info) throws ParseException,
            SdpException {
        this.mediaProcessor = info;
        // The remote direction and the mux flag are read from the description here, so this must
        // run before initSessionAndPlayer.
        remoteSdpState = mediaProcessor.getSdpState();

        // Replaces the mux value given to preInit. A remote SDP without rtcp-mux switches the
        // session to a separate RTCP port.
        rtcpMux = info.isRtcpMux();
        if (log.isDebugEnabled()) {
            log.debug("setMediaProcessor: " + info + " remoteSdpState: " + remoteSdpState + " rtcpMux: " + rtcpMux);
        }
    }

    public void initStreamer(boolean waitSynchronize) {
        // Works only for the non-ICE path with an existing rtpSession. ICE sessions take their
        // addresses from the socket.
        if (iceMediaStream == null
        		&& rtpSession != null) {
        	// A null SSRC asks rtpSession for its default remote endpoint.
        	Endpoint endpoint = rtpSession.getEndpoint((Long)null);
	        // For an RTSP-side client, an endpoint whose address already has a non-zero port is
	        // left untouched. Otherwise it is reconfigured from the remote SDP.
	        if (serverSideClient && 
	        		(endpoint.getAddress() instanceof InetSocketAddress) && 
	        		(((InetSocketAddress)endpoint.getAddress()).getPort() != 0)) {
	        		
	        	return;
	        }
	        // Applies the SSRC, remote address, media port and RTCP port from the remote
	        // description to the endpoint.
	        endpoint.configure(
	                    mediaProcessor.getSsrcInfo(),
	                    mediaProcessor.getRemoteAddress(),
	                    mediaProcessor.getMediaPort(),
	                    mediaProcessor.getRtcpPort());
        }
    }

    protected abstract void initSessionAndPlayer(
            Endpoint localEndpoint, Endpoint remoteEndpoint) throws PortAllocationException;

    /**
     * Инициализация rtp сессии через ICE, если он есть, иначе по адресам из SDP
     *
     * @param isSecured флаг безопасности rtp session
     * @throws PortAllocationException
     * @throws IOException
     */
    public void initSessionAndPlayer(boolean isSecured) throws PortAllocationException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("initSessionAndPlayer isControlling: " + mediaSession.isControlling() + " localPort: " + this.localPort
                    + " rtcpMux: " + rtcpMux + " iceMediaStream: " + iceMediaStream
                    + " rtpParticipantInfo: " + rtpParticipantInfo);
        }
        // With mux, RTP and RTCP share localPort. Without it, RTCP uses the next port, so 5000
        // gives 5001.
        int rtcpPort = this.localPort;
        if (!rtcpMux) {
            // rtcpPort is only used for the non-ICE local endpoint below.
            rtcpPort = this.localPort + 1;
        }
        // ICE takes precedence. SDP addresses are used only when no ICE stream was set.
        if (null != iceMediaStream) {
            initSessionWithIce(isSecured);
        } else {
        	Endpoint localEndpoint = Endpoint.createLocal(rtpParticipantInfo,
        			SoftphoneFactory.getLocalIp().getHostAddress(),
        			localPort,
        			rtcpPort);
        	Endpoint remoteEndPoint;
        	// Without a remote description, an empty remote endpoint is passed, so the subclass
        	// must accept one.
        	if (mediaProcessor == null) {
                // Нет данных SDP от клиента
        		remoteEndPoint = Endpoint.empty();
            } else {
            	remoteEndPoint = Endpoint.createRemote(
            				mediaProcessor.getSsrcInfo(),
            				mediaProcessor.getRemoteAddress(),
            				mediaProcessor.getMediaPort(),
            				mediaProcessor.getRtcpPort());
            }
            // Hands both endpoints to the subclass's own initSessionAndPlayer, which builds the
            // RTP session and player.
            initSessionAndPlayer(localEndpoint, remoteEndPoint);
            
        }
    }
    
    protected Component getIceComponent(int position) {
    	// Assumes the ICE stream is set. Component 0 is the RTP component, and the ICE path reads
    	// only that one.
    	return (Component)iceMediaStream.getComponents().get(position);
    }

    private void initSessionWithIce(boolean isSecured) throws PortAllocationException, IOException {
    	// The local and remote endpoints are both bound to the same STUN socket, so all media goes
    	// over the ICE-selected path.
    	IStunSocket socket = getIceComponent(0).getStunSocket();
    	Endpoint localEndpoint = Endpoint.createLocalForSocket(rtpParticipantInfo, socket);
        // The ICE path handles only the first component, so RTCP must be muxed on the RTP socket.
        // The check runs after the local endpoint has been created.
        if (!rtcpMux) {
            throw new IllegalArgumentException("TCP supported with mux only");
        }
    	Endpoint remoteEndPoint = Endpoint.createForSocket(mediaProcessor.getSsrcInfo(), socket);
        // Unsecured ICE sessions leave transformEngine null.
        if (isSecured) {
            // ключи SRTP получаем через DTLS или берем из SDP, в зависимости от настроек
            if (getMediaSession().getMediaClient().getMediaConfig().isUseDTLS()) {
                log.info("initSessionAndPlayer create transformEngine, isControlling " + mediaSession.isControlling());
                // The handshake runs on the ICE socket to the remote endpoint's address, with the
                // role set by ICE controlling, and blocks until the keys are agreed or an
                // exception propagates.
                transformEngine = new SrtpTransformer(dtlsKeyAgrementWithStunSocket(mediaSession.isControlling(), socket,
                        ((InetSocketAddress) remoteEndPoint.getAddress())));
            } else {
                // Without DTLS, incoming keys come from the remote SDP crypto line and outgoing
                // keys from the lazily created local attribute.
                transformEngine = new SrtpTransformer(mediaProcessor.getSrtpCrypto(), getOutCryptoAttribute());
            }
        }
        initSessionAndPlayer(localEndpoint, remoteEndPoint);
    }

    public MediaDescription newMediaDescription(Vector<String> formats, String mediaType)
            throws SdpException {
        // One port at localPort. RTC sessions use the RTP/SAVPF profile, all others RTP/AVP.
        return SdpFactory.getInstance()
                .createMediaDescription(mediaType, getLocalPort(), 1, (getMediaSession().isRtc() ? "RTP/SAVPF" : "RTP/AVP"), formats.toArray(new String[0]));
    }

    protected void initRecorder(Recorder recorder, Codec playerCodec,
                                Codec streamerCodec) {
        if (log.isDebugEnabled()) {
            log.debug("initRecorder playerCodec: {}", playerCodec);
        }
        String recordType = Settings.RECORD.getValue();

        // Recording is off when the setting is null or empty.
        if (Strings.isNullOrEmpty(recordType)) {
            if (log.isDebugEnabled()) {
                log.debug("Recording is disabled");
            }
            return;
        }

        // Only one recorder is started per stream session. A second call keeps the recorder that
        // is already running.
        if (isCallRecorderInitialized()) {
            log.info("Call recorder already initialized for the media session");
            return;
        }

        // The recorder is stored before start. If start fails, isCallRecorderInitialized stays
        // false and the record methods do nothing.
        this.recorder = recorder;
        try {
            recorder.start(mediaSession.getRecordable(), playerCodec, streamerCodec, recordType,
                    Settings.RECORD_FILENAME_TEMPLATE.getValue());
        } catch (MediaException e) {
            log.error(e.getMessage(), e);
        }
    }

    public void recordIncoming(byte[] data, long timestamp) {
        try {
            // Data is dropped silently until the recorder has started. Write errors are logged,
            // not rethrown.
            if (isCallRecorderInitialized()) {
                recorder.recordIncoming(data, timestamp);
            }
        } catch (IOException e) {
            log.error("recordAudioIn error", e);
        }
    }

    public void recordOutgoing(byte[] data, long timestamp) {
        try {
            if (isCallRecorderInitialized()) {
                recorder.recordOutgoing(data, timestamp);
            }
        } catch (IOException e) {
            log.error("recordAudioOut error", e);
        }
    }

    public boolean isCallRecorderInitialized() {
        // True only when a recorder is set and reports that it has started.
        return recorder != null && recorder.isStarted();
    }

    public void cancelRecord() {
        try {
            recorder.cancel();
        } catch (IOException e) {
            log.error("Cancel record problem ", e);
        }
    }

    public boolean isTcpRelay() {
        return tcpRelay;
    }

    public TcpRelaySession getTcpRelaySession() {
        return mediaSession.getTcpRelaySession();
    }

    public boolean isAvccRelay() {
        return mediaSession.getCustomAvccRelay() != null;
    }

    public CustomAvccRelay getAvccRelay() {
        return mediaSession.getCustomAvccRelay();
    }

    public abstract void send(T packet);

    public void insertRtpPacket(SocketAddress localAddr, RtpPacket rtpPacket) {
        if (null != rtpSession) {
        	// Packets injected before an RTP session exists are dropped. insertRtcpPacket below
        	// handles RTCP compounds the same way.
        	rtpSession.dataPacketReceived(localAddr, rtpPacket);
        }
    }
    
    public void insertRtcpPacket(SocketAddress address, RtcpCompound rtcpCompound) {
    	if (null != rtpSession) {
            rtpSession.processRtcpCompound(address, rtcpCompound);
        }
    }

    protected void printPort() {
        String logPrefix = getLogPrefix();
        // The flag is set only when debug is enabled, so the port can still be logged later if
        // debug is switched on.
        if (log.isDebugEnabled() && !portPrinted) {
            log.debug(logPrefix + " port - " + localPort);
            portPrinted = true;
        }
    }

    protected void printCachedKeys() {
        // Replays a cached connect notice once info logging is enabled, then clears the cached
        // keys so it fires only once.
        if (cachedClientKey != null && cachedServerKey != null && log.isInfoEnabled()) {
            storeKeyingMaterial(cachedServerKey, cachedClientKey);
            cachedClientKey = null;
            cachedServerKey = null;
        }
    }

    private void storeKeyingMaterial(byte[] serverKey, byte[] clientKey) {
        // With info enabled, only a "DTLS connected" line is logged and the keys themselves are
        // not written. Otherwise the keys are cached for printCachedKeys.
        if (log.isInfoEnabled()) {
            String logPrefix = getLogPrefix();
            log.info(logPrefix + "DTLS connected");
        } else {
            cachedServerKey = serverKey;
            cachedClientKey = clientKey;
        }
    }

    private String getLogPrefix() {
        String prefix;
        // Every session that is not an AudioSession, whatever its type, gets the video prefix.
        if (this instanceof AudioSession) {
            prefix = AUDIO_PREFIX;
        } else {
            prefix = VIDEO_PREFIX;
        }
        return prefix;
    }

    @Deprecated
    public void setSyncTime(TimePair syncTime) {
        // Only logs the call. The sync time is ignored.
        log.info("setSyncTime deprecated!");
    }

    public boolean isFirstPacket() {
        return isFirstPacket;
    }

    public void setFirstPacket(boolean firstPacket) {
        isFirstPacket = firstPacket;
    }

    public MuxParams getTransformEngine() {
        return transformEngine;
    }

    public String getMediaStreamIdentification() {
        return mediaStreamId;
    }

    public void setMediaStreamIdentification(String id){
        mediaStreamId = id;
    }

    @Override
    public String toString() {
        // Limited to the transport and state flags. Codecs and endpoints are left out.
        return "Session{" +
                "secured=" + secured +
                ", terminated=" + terminated +
                ", localPort=" + localPort +
                ", rtcpMux=" + rtcpMux +
                ", sdpState=" + sdpState +
                '}';
    }

    /**
     * Метод для добавления специфического кастомного фильтра для опредленного потока медиасессии
     * @param filter фильтр сбора статистики для потока
     */
    public abstract void applyMetricFilter(HashMap<MetricType, AtomicInteger> filter);

    /**
     *
     * @return получаем контекст соединения для считывания сертификатов
     */
    public TlsContext getTlsContext() {
        return tlsContext;
    }
    
    /**
     * Говорит о том, что не стоит пытаться создавать транспорт для передачи данных
     * 
     * @return <tt>true</tt> если не стоит пытаться создавать транспорт для передачи данных
     */
    public boolean isSupressTransportCreation() {
    	return suppressTransportCreation;
    }
    
    /**
     * Позволет указать, что не стоит пытаться создавать транспорт для передачи данных
     * 
     * @param suppressTransportCreation
     */
    public void setSupressTransportCreation(boolean suppressTransportCreation) {
		this.suppressTransportCreation = suppressTransportCreation;
	}
}
