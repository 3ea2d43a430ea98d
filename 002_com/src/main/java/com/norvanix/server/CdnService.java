/*
 * Connects this server's media sessions to a CDN manager, created once as a singleton. The
 * constructor reads Settings. When the CDN is enabled, it builds a CDNConfig on Netty channel
 * factories and three callbacks: one lists published streams, one drops subscribers that an ACL
 * excludes, and one pulls newly routed streams. When the CDN is disabled, the manager gets null
 * config, storage and security arguments. Most public methods delegate to cdnManager. The notify
 * methods first turn a MediaSession into an IStream through createStream.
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
import com.norvanix.media.session.SessionManager;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.webrtc.WebRTCAgentStorage;
import com.norvanix.server.remote.webrtc.WebRTCAgent;
import com.norvanix.server.ws.certificates.SslContextManager;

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

    private static final Logger LOGGER = LoggerFactory.getLogger(CdnService.class);
    /**
     * Built eagerly during class initialization, so even a first call to a static helper such as
     * isCdnStream runs the constructor and reads every CDN setting.
     */
    private static final CdnService INSTANCE = new CdnService();

    public static CdnService getInstance() {
        return INSTANCE;
    }

    /**
     * A session is treated as a CDN stream when its WCS client wraps a WebRTCAgent; a session
     * without a WCS client gives false.
     */
    public static boolean isCdnStream(MediaSession ms) {
        WCSClient client = ms.getMediaClient().getWCSClient();
        if (client != null) {
            return isCdnClient(client);
        }
        return false;
    }

    /**
     * Returns the wrapped agent's URI in ASCII form, or null when the session is not a CDN stream
     * or has no WCS client.
     */
    public static String getCdnUri(MediaSession ms) {
        WCSClient client = ms.getMediaClient().getWCSClient();
        if (client != null && isCdnClient(client)) {
            return ((WebRTCAgent) client.getClient()).getUri().toASCIIString();
        }
        return null;
    }

    public static boolean isCdnClient(WCSClient client) {
        return client.getClient() instanceof WebRTCAgent;
    }

    /**
     * Assigned in both constructor branches; every delegating method below relies on it being
     * non-null.
     */
    private final ICDNManager cdnManager;
    /**
     * Separate from the volatile nodeState field below: getCurrentState reads this provider, while
     * getState returns whatever setState last stored.
     */
    private final ICDNNodeStateProvider nodeStateProvider;

    private CdnService() {
        // These start as null so that the disabled branch hands nulls for config, storage and
        // security to the factory.
        CDNConfig cdnConfig = null;
        IStreamStorage streamStorage = null;
        ICDNSecurityListener securityChecker = null;
        ICDNStreamsListener streamsListener = null;

        nodeStateProvider = new CdnNodeStateProvider();

        if (Settings.CDN_ENABLED.getValue()) {
            // The inbound listening address is built from CDN_IP and CDN_PORT.
            InetSocketAddress inboundSeverAddress = new InetSocketAddress(
                    Settings.CDN_IP.getValue(),
                    Settings.CDN_PORT.getValue()
            );
            // Each Netty factory gets a boss pool and a worker pool with named threads. The client
            // and server SSL contexts are only fetched when CDN_SSL is true, otherwise both
            // arguments are null.
            cdnConfig = new CDNConfig(
                    new NioServerSocketChannelFactory(
                            Executors.newCachedThreadPool(new NamingThreadFactory("CDNInbound-BOSS")),
                            Executors.newCachedThreadPool(new NamingThreadFactory("CDNInbound"))
                    ),
                    new NioClientSocketChannelFactory(
                            Executors.newCachedThreadPool(new NamingThreadFactory("CDNOutbound-BOSS")),
                            Executors.newCachedThreadPool(new NamingThreadFactory("CDNOutbound"))
                    ),
                    inboundSeverAddress,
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
                    Settings.CDN_SSL.getValue() ?
                            SslContextManager.getInstance().getClientContext() : null,
                    Settings.CDN_SSL.getValue() ?
                            SslContextManager.getInstance().getServerContext() : null,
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
                    Settings.CDN_OUTBOUND_WS_READ_SOCKET_TIMEOUT_SEC.getValue()
            );
            // Builds the list of locally published streams on each call. A session that vanishes
            // between reading the id snapshot and looking it up returns null and is skipped. The
            // LinkedHashSet keeps the order of the ids.
            streamStorage = () -> {
                Set<String> ids = SessionManager.getInstance().getPublishedSessionIds();
                Set<IStream> result = new LinkedHashSet<>();
                for (String id : ids) {
                    MediaSession ms = SessionManager.getInstance().getSession(id);
                    if (ms != null) {
                        MediaClient ps = ms.getMediaClient();
                        // when advertising by key frame, skip streams not yet announced to CDN
                        if (Settings.CDN_ADVERTISE_STREAMS_BY_KFRAME.getValue() && !ps.isCdnNotified()) {
                            continue;
                        }
                        // Each stream carries the client's current profile list.
                        result.add(createStream(ms, ps.getProfiles()));
                    }
                }
                return result;
            };

            // Called with a stream name and the set of allowed access-list ids. If no session
            // publishes that name, nothing happens. Otherwise, every subscriber whose access-list
            // id is missing from the set is cut off.
            securityChecker = (streamName, allowed) -> {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Apply acl " + streamName + " " + allowed);
                }
                MediaSession ms = SessionManager.getInstance().findPublishedByStreamName(streamName);
                if (ms == null) {
                    return;
                }
                Set<MediaSession> subscriberSessions = ms.getMediaClient().getSubscribers();
                for (MediaSession subscriberSession : subscriberSessions) {
                    WCSClient wcsClient = subscriberSession.getMediaClient().getWCSClient();
                    if (!allowed.contains(wcsClient.getAccessListIdentifier())) {
                        MediaWCSClient client = (MediaWCSClient) wcsClient;
                        // The subscriber's stream is looked up by name. If it is missing, only a
                        // warning is logged and that subscriber is left alone.
                        Stream stream = client.findSubscribeStreamByName(streamName);
                        if (stream == null) {
                            if (LOGGER.isWarnEnabled()) {
                                LOGGER.warn("Failed to stop subscribe stream " + streamName + ", client id " + client.getClient().getClientId());
                            }
                        } else {
                            // The status and info are set before termination and notification, so
                            // the event the client receives already reports FAILED with
                            // "Restricted access".
                            stream.setStatus(StreamStatus.FAILED);
                            stream.setInfo("Restricted access");
                            client.terminateSubscribeSession(stream);
                            client.getCallbackHandler().notifyStreamStatusEvent(stream);
                        }
                    }
                }
            };

            // Acts only when CDN_AUTO_PULL is on. It builds a WebSocket URI for the route's node
            // and asks AgentFactory to play the route's stream from there.
            streamsListener = new ICDNStreamsListener() {
                @Override
                public void onNewStreamAvailable(IRoute route) {
                    if (Settings.CDN_AUTO_PULL.getValue()) {
                        String wsUri;
                        if (Settings.WCS_AGENT_SSL.getValue()) {
                            wsUri = "wss://" + route.getNodeAddress() + ":" + Settings.WSS_PORT.getValue() + "/";
                        } else {
                            wsUri = "ws://" + route.getNodeAddress() + ":" + Settings.WS_PORT.getValue() + "/";
                        }
                        AgentFilter filter = new AgentFilter(route.getName(), route.getTranslatedName(), wsUri);
                        // Only onReadyToPlay acts, by starting playback on the agent; the other
                        // callbacks just log or do nothing.
                        AgentListener listener = new AgentListener() {
                            @Override
                            public void onReadyToPlay(Agent agent, String streamName) {
                                agent.play();
                            }

                            @Override
                            public void onNotFound(String streamName) {
                                LOGGER.info("Not found stream name" + streamName);
                            }

                            @Override
                            public void onConnectionFailed() {
                                LOGGER.info("Connection failed uri - " + filter.getUri());
                            }

                            @Override
                            public void onPlayFailed(String responseMessage) {
                                LOGGER.info("Play failed cause - " + responseMessage);
                            }

                            @Override
                            public void onShutdown() {

                            }
                        };
                        // A failure to start the pull is logged with the route name and not
                        // rethrown, so it does not escape the CDN manager's callback.
                        try {
                            AgentFactory.play(filter, listener);
                        } catch (Exception e) {
                            LOGGER.error("Failed to pull CDN stream " + route.getName());
                        }
                    }
                }
            };
            // createManager picks the test, load or regular manager from the same flags checked
            // just below.
            cdnManager = createManager(cdnConfig,
                    streamStorage,
                    nodeStateProvider,
                    securityChecker,
                    streamsListener);
            // The test flag is checked before the load flag here and in createManager, so each
            // cast matches the manager type that was actually built. Only these two kinds are
            // started here.
            if (Settings.CDN_TEST_ENABLED.getValue()) {
                ((CDNTestManager)cdnManager).start();
            } else if (Settings.CDN_LOAD_NODE.getValue()) {
                ((CDNLoadManager)cdnManager).start();
            }
        } else {
            // With the CDN disabled, a manager is still created so the delegating methods have a
            // target. Its streams listener is a no-op lambda.
            cdnManager = CDNManagerFactory.createManager(cdnConfig,
                    streamStorage,
                    nodeStateProvider,
                    securityChecker,
                    r -> {
                    });
        }
        // A static flag on VideoStreamProfile, set once, since the constructor runs only for the
        // singleton.
        VideoStreamProfile.PRESERVE_ASPECT_RATIO = Settings.VIDEO_TRANSCODER_PRESERVE_ASPECT_RATIO.getValue();
    }

    public IRoute calculateRoute(String streamName,
                                 VideoStreamProfileList profiles,
                                 boolean localOrigin) throws TranscoderUnavailableException {
        return cdnManager.calculateRoute(streamName, profiles, localOrigin);
    }

    /**
     * Asks for a route with no profiles and no local origin. A TranscoderUnavailableException
     * counts as no route. A route only counts if its node address is non-null and non-empty.
     */
    public boolean hasRoute(String streamName) {
        IRoute route;
        try {
            route = calculateRoute(streamName, null, false);
        } catch (TranscoderUnavailableException e) {
            return false;
        }
        return route != null && route.getNodeAddress() != null && !"".equals(route.getNodeAddress());
    }

    /**
     * Nothing is sent if the session has no stream yet or its client has no profile list.
     */
    public void notifyStreamAvailable(MediaSession source) {
        if (source.getStream() != null) {
            List<IComponentStreamProfile> profiles = source.getMediaClient().getProfiles();
            if (profiles != null) {
                cdnManager.onStreamAvailable(createStream(source, profiles));
            }
        }
    }

    public void notifyStreamUnavailable(MediaSession source) {
        // createStream reads the session's stream name, so the session must still have its stream
        // when this is called. A null profile list skips the notification.
        List<IComponentStreamProfile> profiles = source.getMediaClient().getProfiles();
        if (profiles != null) {
            cdnManager.onStreamUnavailable(createStream(source, profiles));
        }
    }

    public void notifyProfileAvailable(MediaSession source, IComponentStreamProfile profile) {
        if (source.getStream() != null) {
            // The profile list is null here because the single changed profile is passed to the
            // manager separately.
            IStream stream = createStream(source, (List<IComponentStreamProfile>) null);
            cdnManager.onProfileAvailable(stream, profile);
        }
    }

    public void notifyProfileUnavailable(MediaSession source, IComponentStreamProfile profile) {
        if (source.getStream() != null) {
            IStream stream = createStream(source, (List<IComponentStreamProfile>) null);
            cdnManager.onProfileUnavailable(stream, profile);
        }
    }

    /**
     * Node administration calls pass straight to the manager. NodeNotFoundException from the
     * manager reaches the caller unchanged.
     */
    public List<ICDNNodeInfo> getNodes() {
        return cdnManager.getNodes();
    }

    public void removeNode(String id) throws NodeNotFoundException {
        cdnManager.removeNode(id);
    }

    public void resetInboundConnection(String id) throws NodeNotFoundException {
        cdnManager.resetInboundConnection(id);
    }

    public void resetOutboundConnection(String id) throws NodeNotFoundException {
        cdnManager.resetOutboundConnection(id);
    }

    public Map<String, String> getRoutes() {
        return cdnManager.getRoutes();
    }

    public Map<String, String> getRedundantTranscodings() {
        return cdnManager.getRedundantTranscodings();
    }

    public Map<String, List<String>> getStreamRoutes(String streamName) {
        return cdnManager.getStreamRoutes(streamName);
    }

    /**
     * ACL changes and queries delegate to the manager, and their boolean results come from it.
     */
    public boolean addAclEntries(String streamName, Set<String> entries) {
        return cdnManager.addACLEntries(streamName, entries);
    }

    public boolean removeAclEntries(String streamName, Set<String> entries) {
        return cdnManager.removeACLEntries(streamName, entries);
    }

    public boolean removeAcl(String streamName) {
        return cdnManager.removeACL(streamName);
    }

    public boolean isAllowedToPlay(String streamName, String accessListId) {
        return cdnManager.allowedToPlay(streamName, accessListId);
    }

    public String getAclNodeId() {
        return cdnManager.getAclNodeId();
    }

    public Set<String> getAclEntries(String streamName) {
        return cdnManager.getAclEntries(streamName);
    }

    public CDNNodeState getCurrentState() {
        return nodeStateProvider.getCurrentState();
    }

    /**
     * Profile lookups and additions delegate directly. Removal and modification first check for
     * active agents.
     */
    public Map<String, IStreamProfile> getProfiles() {
        return cdnManager.getProfiles();
    }

    public IStreamProfile getStreamProfile(String name){
        return cdnManager.getStreamProfile(name);
    }

    public void addProfile(String name, IStreamProfile profile) throws ProfileAlreadyExistException {
        cdnManager.addProfile(name, profile);
    }

    public void removeProfile(String name) throws ProfileDoesNotExistException, ProfileInUseException {
        // A profile cannot be removed while any agent's local stream name ends with its name.
        if (isProfileInUse(name)) {
            throw new ProfileInUseException("Profile is in use by an active agent, profile name " + name);
        }
        cdnManager.removeProfile(name);
    }

    public void modifyProfile(String name, IStreamProfile profile) throws ProfileDoesNotExistException, ProfileInUseException {
        // The same in-use check as for removal applies before a profile is replaced.
        if (isProfileInUse(name)) {
            throw new ProfileInUseException("Profile is in use by an active agent, profile name " + name);
        }
        cdnManager.modifyProfile(name, profile);
    }

    /**
     * Matching uses a suffix test. For example, profile "720p" matches an agent stream named
     * "cam-720p", and agents whose local stream name is null are skipped. The check goes over
     * every agent in WebRTCAgentStorage.
     */
    private boolean isProfileInUse(String profileName) {
        for (WebRTCAgent agent : WebRTCAgentStorage.getInstance().getAgents()) {
            String streamName = agent.getLocalStreamName();
            if (streamName != null && streamName.endsWith(profileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * volatile so that a state stored by one thread through setState is seen by getState on
     * another. Nothing in this class reads it.
     */
    private volatile CDNNodeState nodeState = null;

    public void setState(CDNNodeState state) {
        nodeState = state;
    }

    public CDNNodeState getState() {
        return nodeState;
    }

    /* The node name is the remote host when the stream is pulled from another node */
    private IStream createStream(MediaSession source, List<IComponentStreamProfile> profiles) {
        String streamName = source.getStream().getName();
        String nodeName = "";
        if (CdnService.isCdnStream(source)) {
            nodeName = ((WebRTCAgent) source.getMediaClient().getWCSClient().getClient()).getUri().getHost();
        }
        return IStream.createStream(streamName, nodeName, profiles);
    }

    private ICDNManager createManager(CDNConfig config,
                                      IStreamStorage storage,
                                      ICDNNodeStateProvider nodeStateProvider,
                                      ICDNSecurityListener securityChecker,
                                      ICDNStreamsListener streamsListener) {
        // If both the test and load flags are on, the test manager wins because it is checked
        // first. If neither is on, the manager is built without the extra tuning settings.
        if (Settings.CDN_TEST_ENABLED.getValue()) {
            return CDNManagerFactory.createManager(
                    config,
                    storage,
                    Settings.CDN_TEST_INTERVAL.getValue(),
                    Settings.CDN_TEST_POOL_SIZE.getValue(),
                    Settings.CDN_TEST_STEP.getValue(),
                    Settings.CDN_TEST_MAX_SUBSCRIBERS_FOR_STREAM.getValue(),
                    nodeStateProvider,
                    securityChecker,
                    streamsListener
            );
        } else if(Settings.CDN_LOAD_NODE.getValue()) {
            return CDNManagerFactory.createManager(
                    config,
                    storage,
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
                    securityChecker,
                    streamsListener
            );
        } else {
            return CDNManagerFactory.createManager(config, storage, nodeStateProvider, securityChecker, streamsListener);
        }
    }

}
