/*
 * Wraps one ICDNManager in a singleton and turns local media sessions into CDN streams. The
 * private constructor reads Settings once. With CDN enabled it builds a CDNConfig, a stream
 * storage callback, an ACL listener and an auto-pull listener, then creates the manager. With CDN
 * disabled it creates a manager with no config and no-op listeners. Session events pass through
 * toCdnStream, which takes the node address from a session's WebRtcClient, and most other public
 * methods forward straight to the manager.
 */
package com.norvanix.server;

import com.norvanix.cdn.CDNLoadManager;
import com.norvanix.cdn.CDNManagerFactory;
import com.norvanix.cdn.CDNTestManager;
import com.norvanix.cdn.ICDNManager;
import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.ICDNStreamsListener;
import com.norvanix.cdn.config.CDNConfig;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.ProfileInUseException;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.node.ICDNNodeStateProvider;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.cdn.routing.IRoute;
import com.norvanix.cdn.security.ICDNSecurityListener;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.cdn.stream.IStreamStorage;
import com.norvanix.concurrent.NamingThreadFactory;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.handler.wcs4.media.MediaHandlerUtils;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentCallbacks;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.webrtc.WebRtcClient;
import com.norvanix.server.remote.webrtc.WebRtcManager;
import com.norvanix.server.ws.ssl.CertificateManager;

import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdnService {

    private static final Logger logger = LoggerFactory.getLogger(CdnService.class);

	/**
	 * Created eagerly during class initialization, so the constructor and all its Settings reads
	 * run the first time the class is touched; it is declared after logger, so logger is already
	 * set by then.
	 */
	private static final CdnService INSTANCE = new CdnService();
    /**
     * Assigned in both constructor branches, so every forwarding method below can call it without
     * a null check.
     */
    private ICDNManager cdnManager;

    /**
     * Created before the CDN-enabled check, so getCurrentNodeState works whether CDN is on or off;
     * the same provider is also handed to the manager.
     */
    private final ICDNNodeStateProvider nodeStateProvider;

    /** CDN node state stored via {@link #setNodeState(CDNNodeState)}. */
    private volatile CDNNodeState nodeState = null;
    
    public static CdnService getInstance() {
        return INSTANCE;
    }

    /**
     * A session counts as remote only when its WCS client wraps a WebRtcClient; a session with no
     * WCS client counts as local.
     */
    public static boolean isRemoteStream(MediaSession mediaSession) {
        WCSClient wcsClient = mediaSession.getMediaClient().getWCSClient();
        return wcsClient != null && isRemoteClient(wcsClient);
    }

    /**
     * Uses the same remote test as isRemoteStream and returns the full ASCII URI of the
     * WebRtcClient, or null for a local session.
     */
    public static String getRemoteUri(MediaSession mediaSession) {
        WCSClient wcsClient = mediaSession.getMediaClient().getWCSClient();

        return (wcsClient != null && isRemoteClient(wcsClient)) ?
                ((WebRtcClient) wcsClient.getClient()).getUri().toASCIIString() : null;
    }

    /**
     * The argument must be non-null, because getClient is called on it directly; callers in this
     * class check for null first.
     */
    public static boolean isRemoteClient(WCSClient wcsClient) {
        return wcsClient.getClient() instanceof WebRtcClient;
    }

    private CdnService() {
        this.nodeStateProvider = new CdnNodeStateProvider();
        // Everything down to the manager start is built only when CDN is enabled; otherwise the
        // else branch makes a bare manager.
        if (Settings.CDN_ENABLED.getValue()) {

            // The inbound listen address for this node comes from CDN_IP and CDN_PORT.
            InetSocketAddress inboundAddress = new InetSocketAddress(Settings.CDN_IP.getValue(), Settings.CDN_PORT.getValue());

            // Arguments are positional and must stay in CDNConfig's constructor order. Each Netty
            // factory gets its own boss and worker pools with named threads. The certificate and
            // private key are loaded only when CDN_SSL is set, and are null otherwise.
            CDNConfig config = new CDNConfig(
                    new NioServerSocketChannelFactory(
                            Executors.newCachedThreadPool(new NamingThreadFactory("CDNInbound-BOSS")),
                            Executors.newCachedThreadPool(new NamingThreadFactory("CDNInbound"))
                    ),
                    new NioClientSocketChannelFactory(
                            Executors.newCachedThreadPool(new NamingThreadFactory("CDNOutbound-BOSS")),
                            Executors.newCachedThreadPool(new NamingThreadFactory("CDNOutbound"))
                    ),
                    inboundAddress,
                    Settings.CDN_ROLE.getValue(),
                    Settings.CDN_POINT_OF_ENTRY.getValue(),
                    Settings.CDN_OUTBOUND_AUDITOR_INTERVAL.getValue(),
                    Settings.CDN_OUTBOUND_CONNECTION_TIMEOUT.getValue(),
                    Settings.CDN_INBOUND_AUDITOR_INTERVAL.getValue(),
                    Settings.CDN_INBOUND_CONNECTION_UNANSWERED_PINGS.getValue(),
                    Settings.CDN_NODES_AUDITOR_INTERVAL.getValue(),
                    Settings.CDN_NODES_TIMEOUT.getValue(),
                    Settings.CDN_NODES_ROUTE_REFRESH_INTERVAL.getValue(),
                    Settings.CDN_NODES_RESOLVE_IP.getValue(),
                    Settings.CDN_SSL.getValue() ? CertificateManager.getInstance().getCertificate() : null,
                    Settings.CDN_SSL.getValue() ? CertificateManager.getInstance().getPrivateKey(): null,
                    Settings.CDN_GROUPS.getValue(),
                    Settings.CDN_ALLOWED_IPS.getValue(),
                    Settings.CDN_ORIGIN_TO_ORIGIN_ROUTE_PROPAGATION.getValue(),
                    Settings.CDN_TRANSCODER_FOR_NEW_CONNECTIONS_EXPIRE.getValue(),
                    Settings.CDN_ORIGIN_ALLOWED_TO_TRANSCODE.getValue(),
                    Settings.CDN_NODES_STATE_REFRESH_INTERVAL.getValue(),
                    Settings.CDN_GROUP_ORIGIN_TO_TRANSCODER_RELATION.getValue(),
                    Settings.CDN_CONTROLLER_REQUEST_TIMEOUT.getValue(),
                    Settings.CDN_CONTROLLER_RESPONSE_CACHE_EXPIRE.getValue(),
                    Settings.CDN_NODES_VERSION_REFRESH_INTERVAL.getValue(),
                    Settings.CDN_NODES_ACL_REFRESH_INTERVAL.getValue(),
                    Settings.CDN_NODES_GROUP_REFRESH_INTERVAL.getValue(),
                    Settings.CDN_NODES_ROLE_REFRESH_INTERVAL.getValue(),
                    Settings.CDN_STRICT_TRANSCODING_THROWS_EXCEPTION.getValue(),
                    Settings.HLS_ABR_STREAM_NAME_SUFFIX.getValue(),
                    Settings.CDN_CONNECTION_TCP_NO_DELAY.getValue(),
                    Settings.CDN_INBOUND_WS_READ_SOCKET_TIMEOUT.getValue(),
                    Settings.CDN_INBOUND_WS_READ_SOCKET_TIMEOUT_SEC.getValue(),
                    Settings.CDN_OUTBOUND_WS_READ_SOCKET_TIMEOUT.getValue(),
                    Settings.CDN_OUTBOUND_WS_READ_SOCKET_TIMEOUT_SEC.getValue());

            // Builds a fresh snapshot of every registered stream each time the manager asks. A
            // name whose session is gone between getStreamNames and getSession returns null and is
            // skipped. LinkedHashSet keeps the names' iteration order.
            IStreamStorage streamStorage = () -> {
                Set<String> streamNames = MediaSessionRegistry.getInstance().getStreamNames();
                Set<IStream> streams = new LinkedHashSet<>();
                for (String streamName : streamNames) {
                    MediaSession session = MediaSessionRegistry.getInstance().getSession(streamName);
                    if (session != null) {
                        MediaClient client = session.getMediaClient();

                        // skip clients not yet notified to CDN when advertising by key frame
                        if (!Settings.CDN_ADVERTISE_STREAMS_BY_KFRAME.getValue() || client.isCdnNotified()) {
                            // Profiles are passed on even when null, whereas notifyStreamAvailable
                            // skips a session whose profile list is null.
                            List<IComponentStreamProfile> profiles = client.getProfiles();
                            IStream stream = toCdnStream(session, profiles);
                            streams.add(stream);
                        }
                    }
                }
                return streams;
            };

            // Called with a stream name and the access groups now allowed to play it. Each
            // subscriber whose WCS client identifier is outside that set has its subscription
            // failed under the base stream name it used to subscribe.
            ICDNSecurityListener securityListener = (streamName, accessGroupIds) -> {
                if (logger.isDebugEnabled()) {
                    logger.debug("Apply acl " + streamName + " " + accessGroupIds);
                }
                // Uses findSession rather than getSession; an unknown stream returns silently with
                // no subscribers touched.
                MediaSession mediaSession = MediaSessionRegistry.getInstance().findSession(streamName);
                if (mediaSession == null) {
                    return;
                }
                for (MediaSession subscriberSession : mediaSession.getMediaClient().getSubscribers()) {
                    // The try sits inside the loop, so an exception for one subscriber, including
                    // a ClassCastException from the MediaWCSClient cast, is logged and the
                    // remaining subscribers are still checked.
                    try {
                        WCSClient wcsClient = subscriberSession.getMediaClient().getWCSClient();
                        // Example: allowed groups {"g1","g2"}; a subscriber with identifier "g3"
                        // is failed, one with "g1" keeps playing.
                        if (!accessGroupIds.contains(wcsClient.getAccessListIdentifier())) {
                            MediaWCSClient mediaWCSClient = (MediaWCSClient) wcsClient;
                            String baseStreamName = mediaWCSClient.findSubscribeStreamByName(streamName);
                            MediaHandlerUtils.subscriptionFailedByACL(mediaWCSClient, baseStreamName);
                        }
                    } catch (Exception e) {
                        logger.error(String.format("Exception in security check on subscriber: %s to stream: %s", subscriberSession, streamName), e);
                    }
                }
            };

            // Reacts to a stream newly announced by another node; it does nothing unless
            // CDN_AUTO_PULL is set.
            ICDNStreamsListener pullListener = new ICDNStreamsListener() {
                @Override
                public void onNewStreamAvailable(IRoute route) {
                    if (Settings.CDN_AUTO_PULL.getValue()) {
                        String uri;
                        if (Settings.WCS_AGENT_SSL.getValue()) {
                            uri = "wss://" + route.getNodeAddress() + ":" + Settings.WSS_PORT.getValue() + "/";
                        } else {
                            uri = "ws://" + route.getNodeAddress() + ":" + Settings.WS_PORT.getValue() + "/";
                        }
                        // The filter carries the route's name, its translated name and the URI
                        // built above, and identifies the stream to pull.
                        AgentFilter filter = new AgentFilter(route.getName(), route.getTranslatedName(), uri);

                        AgentCallbacks agentCallbacks = new AgentCallbacks() {

                            @Override
                            public void onReadyToPlay(Agent agent, String streamName) {
                                // Playback starts only after the agent reports it is ready, not
                                // when the agent is created.
                                agent.play();
                            }

                            @Override
                            public void onNotFound(String streamName) {
                                logger.info("Not found stream name" + streamName);
                            }

                            @Override
                            public void onConnectionFailed() {
                                logger.info("Connection failed uri - " + filter.getUri());
                            }

                            @Override
                            public void onShutdown() {
                            }

                            @Override
                            public void onPlayFailed(String cause) {
                                logger.info("Play failed cause - " + cause);
                            }
                        };

                        // A failure to start the pull is logged, and the listener returns
                        // normally, so the manager's notification is not interrupted.
                        try {
                            AgentFactory.playStream(filter, agentCallbacks);
                        } catch (Exception e) {
                            logger.error("Failed to pull CDN stream " + route.getName());
                        }
                    }
                }
            };

            // createManager picks the test, load or regular manager from the same flags that are
            // checked just below.
            cdnManager = createManager(config, streamStorage, nodeStateProvider, securityListener, pullListener);

            // The casts hold because createManager checks CDN_TEST_ENABLED before CDN_LOAD_NODE in
            // the same order; only these two kinds are started here.
            if (Settings.CDN_TEST_ENABLED.getValue()) {
                ((CDNTestManager)cdnManager).start();
            } else if (Settings.CDN_LOAD_NODE.getValue()) {
                ((CDNLoadManager)cdnManager).start();
            }

        } else {
            // With CDN disabled, the config, storage and security listener are null and the pull
            // listener is a no-op lambda, yet the forwarding methods still call into this manager.
            cdnManager = CDNManagerFactory.createManager(null, null, nodeStateProvider, null, r -> {});
        }

        // This static flag is set on construction whether CDN is enabled or not.
        VideoStreamProfile.PRESERVE_ASPECT_RATIO = Settings.VIDEO_TRANSCODER_PRESERVE_ASPECT_RATIO.getValue();
    }

    /**
     * Profiles may be null, as hasRoute passes; the create flag is passed through to
     * calculateRoute unchanged.
     */
    public IRoute findRoute(String streamName, VideoStreamProfileList profiles, boolean create) throws TranscoderUnavailableException {
        return cdnManager.calculateRoute(streamName, profiles, create);
    }

    /**
     * Looks up without creating a route. It returns true only when a route exists with a non-null,
     * non-empty node address. A TranscoderUnavailableException counts as no route.
     */
    public boolean hasRoute(String streamName) {
        IRoute route = null;
        try {
            route = findRoute(streamName, null, false);
        } catch (TranscoderUnavailableException e) {
            return false;
        }
        return !(route == null || route.getNodeAddress() == null || "".equals(route.getNodeAddress()));
    }

    /**
     * Skips a session that has no stream yet, or whose client has no profile list.
     */
    public void notifyStreamAvailable(MediaSession mediaSession) {
        if (mediaSession.getStream() != null) {
            List<IComponentStreamProfile> profiles = mediaSession.getMediaClient().getProfiles();
            if (profiles != null) {
                IStream cdnStream = toCdnStream(mediaSession, profiles);
                cdnManager.onStreamAvailable(cdnStream);
            }
        }
    }

    /**
     * There is no stream check here, so the session must already have a stream: toCdnStream reads
     * getStream().getName().
     */
    public void notifyStreamUnavailable(MediaSession mediaSession) {
        List<IComponentStreamProfile> profiles = mediaSession.getMediaClient().getProfiles();
        if (profiles != null) {
            IStream cdnStream = toCdnStream(mediaSession, profiles);
            cdnManager.onStreamUnavailable(cdnStream);
        }
    }

    /**
     * Sends the stream with a null profile list, and the single changed profile as a separate
     * argument.
     */
    public void notifyProfileAvailable(MediaSession mediaSession, IComponentStreamProfile profile) {
        if (mediaSession.getStream() != null) {
            IStream cdnStream = toCdnStream(mediaSession, null);
            cdnManager.onProfileAvailable(cdnStream, profile);
        }
    }

    /**
     * Mirrors notifyProfileAvailable: a session without a stream is ignored.
     */
    public void notifyProfileUnavailable(MediaSession mediaSession, IComponentStreamProfile profile) {
        if (mediaSession.getStream() != null) {
            IStream cdnStream = toCdnStream(mediaSession, null);
            cdnManager.onProfileUnavailable(cdnStream, profile);
        }
    }

    public List<ICDNNodeInfo> getNodes() {
        return cdnManager.getNodes();
    }

    public void removeNode(String uri) throws NodeNotFoundException {
        cdnManager.removeNode(uri);
    }

    public void resetInboundConnection(String remoteAddress) throws NodeNotFoundException {
        cdnManager.resetInboundConnection(remoteAddress);
    }

    public void resetOutboundConnection(String remoteAddress) throws NodeNotFoundException {
        cdnManager.resetOutboundConnection(remoteAddress);
    }

    public Map<String, String> getRoutes() {
        return cdnManager.getRoutes();
    }

    public Map<String, String> getRedundantTranscodings() {
        return cdnManager.getRedundantTranscodings();
    }

    public Map<String, List<String>> getStreamRoutes(String entryStream) {
        return cdnManager.getStreamRoutes(entryStream);
    }

    public boolean addAclEntries(String aclNodeId, Set<String> accessGroupIds) {
        return cdnManager.addACLEntries(aclNodeId, accessGroupIds);
    }

    public boolean removeAclEntries(String aclNodeId, Set<String> accessGroupIds) {
        return cdnManager.removeACLEntries(aclNodeId, accessGroupIds);
    }

    public boolean removeAcl(String aclNodeId) {
        return cdnManager.removeACL(aclNodeId);
    }

    public boolean allowedToPlay(String playNodeId, String accessGroupIdentifier) {
        return cdnManager.allowedToPlay(playNodeId, accessGroupIdentifier);
    }

    public String getAclNodeId() {
        return cdnManager.getAclNodeId();
    }

    public Set<String> getAclEntries(String aclNodeId) {
        return cdnManager.getAclEntries(aclNodeId);
    }

    /**
     * Reads from the provider made in the constructor, not from the nodeState field set through
     * setNodeState; the two are separate.
     */
    public CDNNodeState getCurrentNodeState() {
        return nodeStateProvider.getCurrentState();
    }

    public Map<String, IStreamProfile> getProfiles2() {
        return cdnManager.getProfiles();
    }

    public IStreamProfile getStreamProfile(String profileName) {
        return cdnManager.getStreamProfile(profileName);
    }

    public void addProfile(String profileName, IStreamProfile profile) throws ProfileAlreadyExistException {
        cdnManager.addProfile(profileName, profile);
    }

    /**
     * The in-use check runs first, so ProfileInUseException is thrown before the manager checks
     * whether the profile exists.
     */
    public void removeProfile(String profileName) throws ProfileDoesNotExistException, ProfileInUseException {
        if (isProfileInUse(profileName)) {
            throw new ProfileInUseException("Profile is in use by an active agent, profile name " + profileName);
        }

        cdnManager.removeProfile(profileName);
    }

    /**
     * Same guard as removeProfile: the profile is modified only when no WebRTC client's local
     * stream name ends with it.
     */
    public void modifyProfile(String profileName, IStreamProfile sp) throws ProfileDoesNotExistException, ProfileInUseException {
        if (isProfileInUse(profileName)) {
            throw new ProfileInUseException("Profile is in use by an active agent, profile name " + profileName);
        }

        cdnManager.modifyProfile(profileName, sp);
    }

    /**
     * Sets the CDN node state that will be returned by {@link #getNodeState()}.
     *
     * @param nodeState the CDN node state to store
     */
    public void setNodeState(CDNNodeState nodeState) {
        // The field is volatile, so a value set on one thread is seen by readers on others without
        // locking.
        this.nodeState = nodeState;
    }

    /**
     * Returns the stored CDN node state, or {@code null} if it has not been set.
     *
     * @return the CDN node state, or {@code null}
     */
    public CDNNodeState getNodeState() {
        return nodeState;
    }

    /**
     * Matches by suffix on each WebRtcClient's local stream name, skipping clients whose name is
     * null. Example: local name "stream1-720p" makes profile "720p" in use.
     */
    private boolean isProfileInUse(String profileName) {
        Set<WebRtcClient> clients = WebRtcManager.getInstance().getClients();
        for (WebRtcClient client: clients) {
            String localStreamName = client.getLocalStreamName();
            if (localStreamName != null &&
                    localStreamName.endsWith(profileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Local sessions get an empty node address. Remote ones get only the host of the WebRtcClient
     * URI, unlike getRemoteUri, which returns the full URI. The session must have a stream.
     */
    private IStream toCdnStream(MediaSession mediaSession, List<IComponentStreamProfile> profiles) {
        String streamName = mediaSession.getStream().getName();
        String nodeAddress = isRemoteStream(mediaSession) ?
                ((WebRtcClient) mediaSession.getMediaClient().getWCSClient().getClient()).getUri().getHost() : "";

        return IStream.createStream(streamName, nodeAddress, profiles);
    }

    /**
     * The test flag wins over the load flag. Each branch passes its own extra settings to the
     * matching factory overload, and the regular manager is built when neither flag is set.
     */
    private ICDNManager createManager(CDNConfig config, IStreamStorage streamStorage,
                                      ICDNNodeStateProvider nodeStateProvider,
                                      ICDNSecurityListener securityListener,
                                      ICDNStreamsListener pullListener) {
        if (Settings.CDN_TEST_ENABLED.getValue()) {
            return CDNManagerFactory.createManager(
                    config,
                    streamStorage,
                    Settings.CDN_TEST_INTERVAL.getValue(),
                    Settings.CDN_TEST_POOL_SIZE.getValue(),
                    Settings.CDN_TEST_STEP.getValue(),
                    Settings.CDN_TEST_MAX_SUBSCRIBERS_FOR_STREAM.getValue(),
                    nodeStateProvider,
                    securityListener,
                    pullListener
            );
        } else if (Settings.CDN_LOAD_NODE.getValue()) {
            return CDNManagerFactory.createManager(
                    config,
                    streamStorage,
                    Settings.CDN_LOAD_INTERVAL.getValue(),
                    Settings.CDN_LOAD_POOL_SIZE.getValue(),
                    Settings.CDN_LOAD_STEP.getValue(),
                    Settings.CDN_LOAD_RESERVED_STREAM.getValue(),
                    Settings.CDN_LOAD_UNIQUE_STREAMS.getValue(),
                    Settings.CDN_LOAD_USE_PROFILES.getValue(),
                    Settings.CDN_LOAD_USE_PROFILE_NAME.getValue(),
                    Settings.CDN_LOAD_POOL_SIZE_CHANGE_INTERVAL.getValue(),
                    Settings.CDN_LOAD_POOL_SIZE_LOWER_TRESHOLD.getValue(),
                    Settings.CDN_LOAD_POOL_SIZE_UPPER_TRESHOLD.getValue(),
                    nodeStateProvider,
                    securityListener,
                    pullListener
            );
        }

        return CDNManagerFactory.createManager(
                config,
                streamStorage,
                nodeStateProvider,
                securityListener,
                pullListener
        );
    }


}
