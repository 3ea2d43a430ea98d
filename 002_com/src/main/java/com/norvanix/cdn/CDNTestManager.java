/*
 * Simulated CDN manager that runs as a background thread and acts out the node's role. On an
 * origin it publishes and withdraws fake streams; on an edge it fires bursts of route lookups and
 * times them. The constructor wires transport, security, routing table and node set from the
 * config. The ICDNManager methods delegate to those parts, stripping a matched profile suffix from
 * the stream name before routing or ACL checks. The run loop sleeps the configured interval, then
 * calls testOrigin or testEdge; origin sessions live in a list touched only by that thread, while
 * worker tasks report timings into a moving average guarded by statLock.
 */
package com.norvanix.cdn;

import com.norvanix.cdn.config.CDNConfig;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.config.ProfilesConfig;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.CDNNodes;
import com.norvanix.cdn.node.ICDNNodeStateProvider;
import com.norvanix.cdn.profile.AudioStreamProfile;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.cdn.routing.IRoute;
import com.norvanix.cdn.routing.IRoutingTable;
import com.norvanix.cdn.routing.Route;
import com.norvanix.cdn.security.CDNSecurityService;
import com.norvanix.cdn.security.ICDNSecurityListener;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.cdn.stream.IStreamStorage;
import com.norvanix.cdn.transport.CDNTransport;
import com.norvanix.cdn.util.CDNResolveService;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.stats.MovingAverage;
import com.norvanix.media.test.mock.MockIClient;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.test.mock.MockMediaSession;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.CdnService;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNTestManager extends Thread implements ICDNManager {
    private static final Logger log = LoggerFactory.getLogger("CDNTestManager");
    /**
     * Static executor shared by all instances; stream advertisements and edge route-lookup tasks
     * are submitted here.
     */
    private static final ExecutorService pool = ExecutorFactory.createExecutor("CDN-Test");

    private final CDNTransport transport;
    private final CDNSecurityService securityService;
    private final CDNNodes nodes;
    private final IRoutingTable routing;

    private final Random random = new Random();
    private final long interval;
    private final int maxSubscribersForStream;
    /**
     * poolSize is the origin session count at which testOrigin stops adding and starts removing;
     * step is how many sessions are added or removed per round.
     */
    private int poolSize;
    private int step;

    private volatile long maxRouteCalculationTime = -1;
    private volatile long minRouteCalculationTime = -1;
    /**
     * Guards routeCalculationStat, which edge worker tasks update concurrently while run reads it
     * for debug logging.
     */
    private final Object statLock = new Object();

    private MovingAverage routeCalculationStat;

    /**
     * Keys passed to createStreamProfile to pick which fixed profile is built.
     */
    private final String VIDEO_PROFILE_TYPE = "video";
    private final String AUDIO_PROFILE_TYPE = "audio";

    /**
     * Fake origin sessions, read and changed only from testOrigin on this thread, so a plain
     * ArrayList is used.
     */
    private ArrayList<MediaSession> originSessions = new ArrayList<MediaSession>();

    CDNTestManager(CDNConfig config, IStreamStorage storage, long interval, int poolSize, int step, int maxSubscribersForStream,
                   ICDNNodeStateProvider stateProvider, ICDNSecurityListener securityListener, ICDNStreamsListener streamsListener) {
        CDNResolveService resolveService = new CDNResolveService(config.isResolveNodeIp());
        securityService = new CDNSecurityService(config.getAllowedIps(), securityListener);
        transport = new CDNTransport(config, resolveService, securityService);
        // The routing table is built before the node set because CDNNodes takes it as an argument.
        routing = IRoutingTable.createRoutingTable(
            config.isOriginAllowedToTranscode(),
            config.isUseGroupForOriginTranscoderRelation(),
            config.getTranscodersForNewConnectionsCacheExpireMillis(),
            streamsListener,
            config.getGroups(),
            config.getControllerRequestTimeout(),
            config.getControllerResponseCacheExpire()
        );
        nodes = (new CDNNodes(
                transport, storage, routing, stateProvider, config.getRole(), config.getGroups(), config.getPointOfEntry(),
                config.getAddress().getHostName(), config.getNodesAuditorInterval(),
                config.getRouteRefreshInterval(), config.getStateRefreshInterval(), config.getCdnNodesTimeout(),
                resolveService, securityService, config.isOriginToOriginRoutePropagation(),
                config.isUseGroupForOriginTranscoderRelation(), config.getVersionRefreshInterval(),
                config.getAclRefreshInterval(), config.getGroupRefreshInterval(), config.getRoleRefreshInterval()));
        // Done only after both objects exist, because each ends up holding a reference to the
        // other.
        routing.setCDNControllerHandle(nodes.getControllerHandle());
        transport.init(config);
        this.interval = interval;
        this.poolSize = poolSize;
        this.step = step;
        this.maxSubscribersForStream = maxSubscribersForStream;
        this.routeCalculationStat = new MovingAverage(100);
        log.info("Using cdn test manager");
    }

    @Override
    public void run() {
        // The outer loop catches interruption from sleep and re-enters, so interrupting this
        // thread does not end it.
        while (true) {
            try {
                while (true) {
                    sleep(interval);

                    // Roles other than ORIGIN and EDGE match no case, so the thread just keeps
                    // sleeping.
                    switch (nodes.getRole()) {
                        case ORIGIN:
                            testOrigin();
                            break;
                        case EDGE:
                            testEdge();
                            if (log.isDebugEnabled()) {
                                synchronized (statLock) {
                                    log.debug("Route calculation stat, avg: " + routeCalculationStat.getAverage()
                                            + " , min: " + routeCalculationStat.getMin()
                                            + " , max: " + routeCalculationStat.getMax());
                                }
                            }
                            break;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    //simulates stream publish for origin
    private void testOrigin() {
        // Growth phase: while below poolSize it adds step new sessions, then re-advertises every
        // session in the list, not only the new ones. Example: with poolSize 10 and step 4 the
        // sizes go 4, 8, 12, and at 12 the next round switches to removal.
        if (originSessions.size() < poolSize) {
            for (int i = 0; i < step; i++) {
                MediaSession session = createSession();
                originSessions.add(session);
            }
            // The parallel stream only submits tasks; each session's stream notification runs on
            // the shared pool.
            originSessions.parallelStream().forEach(mediaSession -> {
                CompletableFuture.runAsync(() -> {
                    if (log.isTraceEnabled()) {
                        log.trace("Advertise stream " + mediaSession.getStream().getName());
                    }
                    CdnService.getInstance().notifyStreamAvailable(mediaSession);
                }, pool);
                // No executor is passed, so profile notifications run on the common fork-join pool
                // and may reach CdnService before or after the matching stream notification.
                CompletableFuture.runAsync(() -> {
                    CdnService.getInstance().notifyProfileAvailable(mediaSession, createStreamProfile(VIDEO_PROFILE_TYPE));
                    CdnService.getInstance().notifyProfileAvailable(mediaSession, createStreamProfile(AUDIO_PROFILE_TYPE));
                });
            });
        } else {
            // Shrink phase: a local copy of step counts down, so the field keeps its value for
            // later rounds. Once the list drops below poolSize, the next round grows it again.
            int step = this.step;
            ArrayList<MediaSession> toDelete = new ArrayList<>();
            // Stops early when the list empties, so a step larger than the list removes every
            // session.
            while (!originSessions.isEmpty() && step > 0) {
                int index = random.nextInt(originSessions.size());
                if (index > 0) {
                    index--;
                }
                toDelete.add(originSessions.remove(index));
                step--;
            }
            // Unavailable notifications also run on the common fork-join pool, one task per
            // removed session.
            toDelete.parallelStream().forEach(session -> {
                CompletableFuture.runAsync(() -> {
                    CdnService.getInstance().notifyStreamUnavailable(session);
                    if (log.isTraceEnabled()) {
                        log.trace("Notify stream " + session.getStream().getName() + " unavailable");
                    }
                });
            });

        }
    }

    //simulates user watch stream through edge node
    private void testEdge() {
        // Picks 0 to maxSubscribersForStream inclusive, shared by every stream this round; 0 makes
        // the whole round issue no lookups.
        int subscribers = random.nextInt(maxSubscribersForStream + 1);
        // Each value of the routes map is taken as a stream name and gets that many asynchronous
        // route lookups on the shared pool.
        getRoutes().values().parallelStream().forEach(stream -> {
            for (int i = 0; i < subscribers; i++) {
                CompletableFuture.runAsync(() -> {
                    String streamName = stream;
                    // About half the lookups append a random configured profile name so
                    // calculateRoute takes its profile path. With no profiles configured,
                    // nextInt(0) throws IllegalArgumentException inside the task.
                    if (random.nextBoolean()) {
                        Set<String> names = ProfilesConfig.getInstance().getProfilesNames();
                        ArrayList<String> profileNames = new ArrayList<>(names);
                        int index = random.nextInt(profileNames.size());
                        streamName = streamName + profileNames.get(index);
                    }
                    try {
                        // Timing covers only calculateRoute. A lookup that throws
                        // TranscoderUnavailableException is logged at trace level and never added
                        // to the statistic.
                        long start = System.currentTimeMillis();
                        IRoute route = calculateRoute(streamName, null, false);
                        if (log.isTraceEnabled()) {
                            log.trace("Found route " + route.getNodeAddress() + " for stream " + streamName);
                        }
                        long end = System.currentTimeMillis();
                        synchronized (statLock) {
                            routeCalculationStat.add(end - start);
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Found route in " + (end - start) + " ms");
                        }
                    } catch (TranscoderUnavailableException e) {
                        if (log.isTraceEnabled()) {
                            log.trace("No available transcoders for stream " + streamName);
                        }
                    }
                }, pool);
            }
        });
    }

    private IComponentStreamProfile createStreamProfile(String profileType) {
        // Any type other than "video" yields the audio profile; both are built from fixed values.
        if (VIDEO_PROFILE_TYPE.equals(profileType)) {
            return new VideoStreamProfile(640, 480, 0, 30, 0l, "H264", "FF", 0, 0, "fast", 0);
        } else {
            return new AudioStreamProfile(128000l, "opus", 48000, 2);
        }
    }

    private MediaSession createSession() {
        // The role prefix plus a random UUID gives each fake stream a unique name, which is also
        // used for the mock clients.
        String randomStreamName = CDNRole.ORIGIN + "-" + UUID.randomUUID().toString();
        MockIClient mockIClient = new MockIClient(randomStreamName);
        // The mock client is bound and a stream record carrying the session id is attached, so
        // CdnService notifications can read session.getStream().
        MediaClient mockClient = new StreamingMediaClient(new MockMediaClient(randomStreamName), false, true);
        mockClient.getWCSClient().setClientAndSendNotification(mockIClient);
        MediaSession session = new MockMediaSession(mockClient);
        Stream stream = new Stream();
        stream.setName(randomStreamName);
        stream.setMediaSessionId(session.getId());
        session.setStream(stream);
        return session;
    }

    @Override
    public String getRoute(String streamName) {
        // Queries the table twice and returns the route's node, or null when the routing table has
        // no route for this exact name.
        return routing.getRoute(streamName) != null ? routing.getRoute(streamName).getNode() : null;
    }

    @Override
    public IRoute calculateRoute(String streamName, VideoStreamProfileList profileList, boolean transcoderRequired)
            throws TranscoderUnavailableException {
        // A non-null entry means the name carries a known profile; the key is the profile name and
        // the value its Profile.
        Map.Entry<String, Profile> profileEntry = ProfilesConfig.getInstance().match(streamName);
        if (profileEntry != null) {
            if (log.isTraceEnabled()) {
                log.trace("Found profile for stream " + streamName + " profile " + profileEntry.getKey() + "\n\t"
                          + profileEntry.getValue());
            }
            // The base name is everything before the first occurrence of the profile key. Example:
            // "live1_hd" with key "_hd" gives "live1".
            String streamNameFromProfile = streamName.substring(0, streamName.indexOf(profileEntry.getKey()));
            // Looks for the best route for the base stream under that profile. A hit produces a
            // route that keeps the requested name, the base name, the chosen node and the profile.
            Route route = routing.getBestRoute(streamNameFromProfile, profileEntry.getValue());
            if (route != null) {
                IRoute iRoute = IRoute.createRoute(
                        streamName, streamNameFromProfile, route.getNode(), profileEntry.getValue()
                );
                return iRoute;
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("No routes for stream name " + streamNameFromProfile);
                }
            }
        }
        // Fallback for names without a profile, or with a profile but no best route: the plain
        // route for the full name, whose node may be null.
        IRoute result = IRoute.createRoute(streamName, streamName, getRoute(streamName), null);
        return result;
    }

    @Override
    public void onStreamAvailable(IStream stream) {
        nodes.advertiseRoute(stream);
    }

    @Override
    public void onStreamUnavailable(IStream stream) {
        nodes.deleteRoute(stream);
        //local stream was destroyed, clear all ACL entries for it
        if ("".equals(stream.getNextHop())) {
            securityService.removeList(stream.getName());
        }
    }

    @Override
    public void onProfileAvailable(IStream stream, IComponentStreamProfile profile) {
        nodes.advertiseProfile(stream, profile);
    }

    @Override
    public void onProfileUnavailable(IStream stream, IComponentStreamProfile profile) {
        nodes.deleteProfile(stream, profile);
    }

    @Override
    public List<ICDNNodeInfo> getNodes() {
        return nodes.getNodes();
    }

    @Override
    public void removeNode(String node) throws NodeNotFoundException {
        return;
    }

    @Override
    public Map<String, String> getRoutes() {
        return routing.getRoutes();
    }

    @Override
    public Map<String, String> getRedundantTranscodings() {
        return routing.getRedundantTranscodings();
    }

    @Override
    public Map<String, List<String>> getStreamRoutes(String streamName) {
        // Profile names get per-profile routes from the routing table. Plain names yield a
        // one-entry map of node to an empty list, or null when there is no route.
        Map.Entry<String, Profile> profileEntry = ProfilesConfig.getInstance().match(streamName);
        if (profileEntry != null) {
            String streamNameFromProfile = streamName.substring(0, streamName.indexOf(profileEntry.getKey()));
            return routing.getStreamRoutes(streamNameFromProfile, profileEntry.getValue());
        } else {
            String route = getRoute(streamName);
            if (route != null) {
                LinkedHashMap<String, List<String>> routeProfiles = new LinkedHashMap<>();
                routeProfiles.put(route, new ArrayList<>());
                return routeProfiles;
            }
        }
        return null;
    }

    @Override
    public Set<String> getAclEntries(String streamName) {
        return securityService.getAclEntries(streamName);
    }

    @Override
    public boolean allowedToPlay(String streamName, String ip) {
        // The ACL check uses the base name, so every profile variant of a stream shares the base
        // stream's access list.
        Map.Entry<String, Profile> profileEntry = ProfilesConfig.getInstance().match(streamName);
        if (profileEntry != null) {
            String streamNameFromProfile = streamName.substring(0, streamName.indexOf(profileEntry.getKey()));
            streamName = streamNameFromProfile;
        }
        return securityService.allowedToPlay(streamName, ip);
    }

    @Override
    public boolean addACLEntries(String streamName, Set<String> entries) {
        if (!aclExternalChangesAllowed(streamName)) {
            return false;
        }
        // Entries are stored locally with this node as owner before being advertised to the other
        // nodes.
        securityService.addToList(streamName, nodes.getSelf(), entries.toArray(new String[0]));
        nodes.advertiseAccessListNewEntries(streamName, entries);
        return true;
    }

    @Override
    public boolean removeACLEntries(String streamName, Set<String> entries) {
        if (!aclExternalChangesAllowed(streamName)) {
            return false;
        }
        // Advertises only when removeFromList reports a change, so removing absent entries sends
        // nothing and returns false.
        if (securityService.removeFromList(streamName, entries.toArray(new String[0]))) {
            nodes.advertiseAccessListDeleteEntries(streamName, entries);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean removeACL(String streamName) {
        if (!aclExternalChangesAllowed(streamName)) {
            return false;
        }
        // As with entry removal, nodes are told only when a list actually existed and was removed.
        if (securityService.removeList(streamName)) {
            nodes.advertiseAccessListRemoved(streamName);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getAclNodeId() {
        return securityService.getAclMasterId();
    }

    @Override
    public Map<String, IStreamProfile> getProfiles() {
        return ProfilesConfig.getInstance().getProfiles();
    }

    @Override
    public void addProfile(String name, IStreamProfile profile) throws ProfileAlreadyExistException {
        ProfilesConfig.getInstance().add(name, profile);
    }

    @Override
    public void removeProfile(String name) throws ProfileDoesNotExistException {
        ProfilesConfig.getInstance().remove(name);
    }

    @Override
    public void modifyProfile(String name, IStreamProfile profile) throws ProfileDoesNotExistException {
        ProfilesConfig.getInstance().modify(name, profile);
    }

    @Override
    public IStreamProfile getStreamProfile(String streamName) {
        // Always returns a Profile, which stays empty when there is no route or the route has no
        // profiles. If several video or audio entries are present, the last of each kind wins.
        String streamNameFromProfile = streamName;
        Map.Entry<String, Profile> profileEntry = ProfilesConfig.getInstance().match(streamName);
        if (profileEntry != null) {
            streamNameFromProfile = streamName.substring(0, streamName.indexOf(profileEntry.getKey()));
        }
        Route route = routing.getRoute(streamNameFromProfile);
        Profile profile = new Profile();
        if (route != null && route.getProfiles() != null) {
            for (IComponentStreamProfile componentProfile : route.getProfiles()) {
                 if (componentProfile instanceof VideoStreamProfile) {
                    profile.setVideo((VideoStreamProfile)componentProfile);
                } else if (componentProfile instanceof AudioStreamProfile) {
                    profile.setAudio((AudioStreamProfile)componentProfile);
                }
            }
        }
        return profile;
    }

    @Override
    public void resetInboundConnection(String nodeId) throws NodeNotFoundException {
        nodes.resetInboundConnection(nodeId);
    }

    @Override
    public void resetOutboundConnection(String nodeId) throws NodeNotFoundException {
        nodes.resetOutboundConnection(nodeId);
    }

    //ACL entries may be changed externally only on origin and only for streams without a route
    private boolean aclExternalChangesAllowed(String streamName) {
        return nodes.getRole().equals(CDNRole.ORIGIN) && routing.getRoute(streamName) == null;
    }
}
