/*
 * Generates synthetic playback load against one CDN entry node. A background thread periodically
 * counts the live playback agents, compares the count with a target pool size, and starts or shuts
 * down at most a fixed number of agents per pass. The constructor wires the transport, routing
 * table and node registry from the config. The loop reads the entry node's state from the registry
 * and candidate stream names from the routing table, then picks streams and profiles at random.
 * Most ICDNManager methods give fixed answers, while profile calls go to the shared ProfilesConfig
 * singleton.
 */
package com.norvanix.cdn;

import com.norvanix.cdn.config.CDNConfig;
import com.norvanix.cdn.config.ProfilesConfig;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.CDNNodes;
import com.norvanix.cdn.node.ICDNNodeStateProvider;
import com.norvanix.cdn.node.NodeState;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.routing.IRoute;
import com.norvanix.cdn.routing.IRoutingTable;
import com.norvanix.cdn.security.CDNSecurityService;
import com.norvanix.cdn.security.ICDNSecurityListener;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.cdn.stream.IStreamStorage;
import com.norvanix.cdn.transport.CDNTransport;
import com.norvanix.cdn.util.CDNResolveService;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;
import com.norvanix.server.remote.BaseAgent;
import com.norvanix.server.remote.webrtc.WebRTCAgentStorage;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.rtmp.RtmpAgentRegistry;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load testing manager
 */
public class CDNLoadManager extends Thread implements ICDNManager {

	private static final Logger log = LoggerFactory.getLogger(CDNLoadManager.class);

	private final CDNTransport transport;

	private final CDNNodes nodes;
	private final IRoutingTable routing;
    private final Random random = new Random();

	/**
	 * Milliseconds slept before each pass, so it is also the delay before the first pass.
	 */
	private final long interval;
    /**
     * Target number of agents that are neither stopped nor failed; processPoolSize replaces it
     * when drift is enabled.
     */
    private int poolSize;
    /**
     * Upper bound on agents started, or shut down, in one pass.
     */
    private int step;
    /**
     * Milliseconds between random pool-size changes; zero or a negative value turns the drift off.
     */
    private int poolSizeChangeInterval;
    /**
     * Drift range: the lower bound is inclusive and the upper is exclusive, so the upper bound
     * must exceed the lower one when drift is enabled.
     */
    private int poolSizeLowerThreshold;
    private int poolSizeUpperThreshold;
    /**
     * Point-of-entry id from the config; it is used both to find the node's state in the registry
     * and as the host in agent URLs.
     */
    private final String targetNode;
    /**
     * Stream name that is removed from every candidate set.
     */
    private final String reservedStream;
    private final boolean uniqueStreams;
    private final boolean useProfiles;
    private final boolean useProfileName;
    /**
     * Counter appended to local names in non-unique mode, so repeated picks of stream cam give
     * distinct local names such as cam1 and cam2.
     */
    private long uniqueIndex = 0;

    /**
     * Set at construction, so the first drift can happen one change interval after the object is
     * built, whenever the thread starts.
     */
    private long lastPoolSizeChange = System.currentTimeMillis();

    /**
     * Constructor
     *
     * @param config
     *            configuration
     * @param virtualNode
     *            virtual node
     */
    CDNLoadManager(CDNConfig config, IStreamStorage virtualNode, long interval, int poolSize, int step, String reservedStream, boolean uniqueStreams, boolean useProfiles, boolean useProfileName, int poolSizeChangeInterval, int poolSizeLowerThreshold, int poolSizeUpperThreshold, ICDNNodeStateProvider provider, ICDNSecurityListener securityListener, ICDNStreamsListener streamStorage) {
    
        // The resolve and security services are shared by the transport and the node registry, so
        // IP resolution and allowed-IP checks behave the same in both.
        CDNResolveService resolveService = new CDNResolveService(config.isResolveNodeIp());
        CDNSecurityService securityService = new CDNSecurityService(config.getAllowedIps(), securityListener);
        
        this.transport = new CDNTransport(config, resolveService, securityService);
        
        // The routing table is built first because the node registry takes it as an argument; the
        // registry's controller handle is given back to the routing table afterwards.
        routing = IRoutingTable.createRoutingTable(config.isOriginAllowedToTranscode(), config.isUseGroupForOriginTranscoderRelation(), config.getTranscodersForNewConnectionsCacheExpireMillis(), streamStorage
                ,config.getGroups(), config.getControllerRequestTimeout(), config.getControllerResponseCacheExpire());

        this.nodes = new CDNNodes(transport, virtualNode, routing, provider,
                config.getRole(), config.getGroups(), config.getPointOfEntry(),
                config.getAddress().getHostName(), config.getNodesAuditorInterval(), config.getRouteRefreshInterval(), config.getStateRefreshInterval(),
                config.getCdnNodesTimeout(),
                resolveService,
                securityService, 
                 config.isOriginToOriginRoutePropagation(),
                config.isUseGroupForOriginTranscoderRelation(),
                config.getVersionRefreshInterval(),
                config.getAclRefreshInterval(),
                config.getGroupRefreshInterval(),
                config.getRoleRefreshInterval());

        routing.setCDNControllerHandle(nodes.getControllerHandle());

        this.transport.init(config);

		this.targetNode = config.getPointOfEntry();

		this.interval = interval;
        this.poolSize = poolSize;
        this.step = step;
        this.reservedStream = reservedStream;
        this.uniqueStreams = uniqueStreams;
        this.useProfileName = useProfileName;
        this.useProfiles = useProfiles;

        this.poolSizeChangeInterval = poolSizeChangeInterval;
        this.poolSizeLowerThreshold = poolSizeLowerThreshold;
        this.poolSizeUpperThreshold = poolSizeUpperThreshold;

        // Protocol is read once here; run and pull each branch on this value.
        proto = Settings.CDN_LOAD_PROTO_PULL.getValue();
        log.info("Using cdn load manager");
	}

    private final String proto;

	@Override
	public String getRoute(String stream) {
		return routing.getRoute(stream).getNode();
	}

	/**
	 * Ignores the profile list and the publish flag: every request is routed to the entry node
	 * with its name unchanged and no profile, and no TranscoderUnavailableException is thrown.
	 */
	@Override
	public IRoute calculateRoute(String resourceName, VideoStreamProfileList streamProfileList, boolean isPublish)
			throws TranscoderUnavailableException {
		return new IRoute() {
			@Override
			public String getName() {
				return resourceName;
			}

			@Override
			public String getTranslatedName() {
				return resourceName;
			}

			@Override
			public String getNodeAddress() {
				return targetNode;
			}

			@Override
			public IStreamProfile getProfile() {
				return null;
			}
		};
	}

	@Override
	public void onStreamAvailable(IStream stream) {

	}

	@Override
	public void onStreamUnavailable(IStream stream) {

	}

	@Override
	public void onProfileAvailable(IStream stream, IComponentStreamProfile profile) {

	}

	@Override
	public void onProfileUnavailable(IStream stream, IComponentStreamProfile profile) {

	}

	@Override
	public List<ICDNNodeInfo> getNodes() {
		return nodes.getNodes();
	}

	@Override
	public void removeNode(String key) throws NodeNotFoundException {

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
    public Map<String, List<String>> getStreamRoutes(String stream) {
        return null;
    }

	@Override
	public Set<String> getAclEntries(String aclId) {
		return null;
	}

	/**
	 * Every play request is allowed; the ACL methods further down change nothing and report false
	 * or null.
	 */
	@Override
	public boolean allowedToPlay(String nodeId, String resourceName) {
		return true;
	}

	/**
	 * Endless control loop that keeps the number of agents near poolSize, moving by at most step
	 * agents per pass.
	 */
	@Override
	public void run() {
        // Only JVM shutdown ends the loop: any exception, including an interrupt during sleep, is
        // logged by the catch below and the next pass starts.
        while (true) {
            try {
                sleep(interval);
                if (log.isDebugEnabled())
                    log.debug("Iteration");

                processPoolSize();

                String state = getNodeState(targetNode);
                if (log.isDebugEnabled())
                    log.debug("Target state "+state);

                // The pass is skipped when the registry has no node with the entry id (null) or
                // that node is not ACTIVE, so no agents are created or killed meanwhile.
                if (state == null || !state.equalsIgnoreCase(NodeState.ACTIVE.toString()))
                    continue;

                ArrayList<BaseAgent> agents = null;

                // With proto "rtmp" agents come from the RTMP registry, and any other value reads
                // the WebRTC storage; copying into a list means the removals below only touch this
                // snapshot.
                if ("rtmp".equals(proto)) {
                    Collection values = RtmpAgentRegistry.getInstance().getAgents();
                    agents = new ArrayList<BaseAgent>(values);
                } else {
                    Collection values = WebRTCAgentStorage.getInstance().getAgents();
                    agents = new ArrayList<BaseAgent>(values);
                }

                // Stopped and failed agents do not count toward the pool and are not eligible to
                // be killed.
                Iterator<BaseAgent> iter = agents.iterator();
                while (iter.hasNext()) {
                    AgentState agentState = iter.next().getAgentState();
                    if (agentState.equals(AgentState.STOPPED) || agentState.equals(AgentState.FAILED))
                        iter.remove();
                }

                // Example: poolSize 10, step 3, 8 live agents gives up to 3 pulls, stopping at the
                // first pull that returns false; agents started here are not added to the
                // snapshot.
                if (agents.size() < poolSize) {
                    if (log.isDebugEnabled())
                        log.debug("Create agents");

                    for (int i = 0; i < step; i++) {
                        if (pull(agents)) {
                            if (log.isDebugEnabled())
                                log.debug("Agent created");
                        }
                        else
                            break;
                    }
                } else {
                    // This branch also runs when the count equals poolSize. Only PROCESSED_LOCAL
                    // or PROCESSED_REMOTE agents are shut down, and each examined agent leaves the
                    // snapshot, so with step 2 and five agents of which one is processed, one is
                    // killed and the loop ends when the list empties.
                    int killNumber = step;
                    if (log.isDebugEnabled())
                        log.debug("Kill agents");

                    while (!agents.isEmpty() && killNumber > 0) {

                        // nextInt(n) gives 0..n-1, so every agent is equally likely; the random
                        // picks below work the same way.
                        int i = random.nextInt(agents.size());
                        BaseAgent agent = agents.get(i);

                        if (agent.getAgentState().equals(AgentState.PROCESSED_LOCAL) || agent.getAgentState().equals(AgentState.PROCESSED_REMOTE)) {
                            killNumber--;
                            agent.shutdown();

                            if (log.isDebugEnabled())
                                log.debug("Killed");
                        }

                        agents.remove(i);
                    }
                }
            } catch (Exception e) {
                log.error("Failed iteration", e);
            }
        }
    }

    /**
     * Replaces poolSize with a random value once the change interval has elapsed since the last
     * change.
     */
    private void processPoolSize() {
        if (poolSizeChangeInterval <= 0 || (System.currentTimeMillis() - lastPoolSizeChange) < poolSizeChangeInterval)
            return;

        if (log.isDebugEnabled())
            log.debug("process pool size change");

        // Example: lower 10 and upper 20 give difference 10, shift 0..9 and a new size of 10..19.
        // If upper is not above lower, nextInt throws IllegalArgumentException, and run logs it
        // and skips the rest of that pass.
        int difference = poolSizeUpperThreshold - poolSizeLowerThreshold;
        int shift = random.nextInt(difference);
        int newPoolSize = poolSizeLowerThreshold + shift;

        if (log.isDebugEnabled())
            log.debug("Changing pool size from "+poolSize+" to "+newPoolSize);

        poolSize = newPoolSize;
        // The timestamp is updated only after a successful change.
        lastPoolSizeChange = System.currentTimeMillis();
    }

    /**
     * Linear scan of the registry's node list by id; returns the global state of the first match,
     * or null when no id matches.
     */
    private String getNodeState(String targetNode) {

	    List<ICDNNodeInfo> nodes= this.nodes.getNodes();
	    for (ICDNNodeInfo node:nodes)
            if (node.getId().equals(targetNode))
                return node.getGlobalState();

        return null;
    }

    /**
     * Starts one playback agent for the next chosen stream. Returns true once the start is
     * scheduled, and false only when no stream could be chosen or the URL does not parse.
     */
    private boolean pull(ArrayList<BaseAgent> agents) {

        StreamOptions next = getNextStream(agents);
        if (next == null)
            return false;

        if (log.isDebugEnabled())
            log.debug("Next stream "+next.remoteName+" local "+next.localName);

        String url = null;

        if ("websocket".equals(proto)) {
            if (Settings.WCS_AGENT_SSL.getValue()) {
                url = "wss://"+targetNode+":"+Settings.WSS_PORT.getValue()+"/";
            } else {
                url = "ws://"+targetNode+":"+Settings.WS_PORT.getValue()+"/";
            }
        } else {
            url = "rtmp://"+targetNode+":1935/live/"+next.remoteName;
        }
        try {
            // The URL is parsed only to check its syntax; the URI object is discarded.
            new URI(url);
        } catch (URISyntaxException e) {
            log.warn("Bad cdn_origin_url", e);
            return false;
        }

        // The listener reacts only to readiness, by starting playback; failure, not-found and
        // shutdown callbacks do nothing.
        AgentListener listener = new AgentListener() {
            @Override
            public void onReadyToPlay(Agent agent, String resourceName) {
                agent.play();
            }

            @Override
            public void onPlayFailed(String reason) {

            }

            @Override
            public void onConnectionFailed() {

            }

            @Override
            public void onNotFound(String reason) {

            }

            @Override
            public void onShutdown() {

            }
        };

        AgentFilter filter = new AgentFilter(next.localName, next.remoteName, url);

		// startPlay runs on CompletableFuture's default executor, so pull returns before the agent
		// exists, and start errors are only logged without changing the true result.
		CompletableFuture.runAsync(() -> {
			try {
				AgentFactory.startPlay(filter, listener, next.profile, null);
			} catch (Exception exception) {
				log.error(exception.getMessage(), exception);
			}
		});
        return true;
    }

    @Override
    public boolean addACLEntries(String aclId, Set<String> entries) {
        return false;
    }

    @Override
    public boolean removeACLEntries(String aclId, Set<String> entries) {
        return false;
    }

    @Override
    public boolean removeACL(String aclId){
        return false;
    }

    @Override
    public String getAclNodeId() {
        return null;
    }

    /**
     * Profile management goes straight to the ProfilesConfig singleton, the same map that
     * getNextStream and getNextProfile draw from, so changes made here alter later picks.
     */
    @Override
    public Map<String, IStreamProfile> getProfiles() {
        return ProfilesConfig.getInstance().getProfiles();
    }

    @Override
    public void addProfile(String key, IStreamProfile profile) throws ProfileAlreadyExistException {
        ProfilesConfig.getInstance().add(key, profile);
    }

    @Override
    public void removeProfile(String key) throws ProfileDoesNotExistException {
        ProfilesConfig.getInstance().remove(key);
    }

    @Override
    public void modifyProfile(String key, IStreamProfile profile) throws ProfileDoesNotExistException {
        ProfilesConfig.getInstance().modify(key, profile);
    }

    @Override
    public IStreamProfile getStreamProfile(String streamName) {
        return null;
    }

    @Override
    public void resetInboundConnection(String remoteCdn) throws NodeNotFoundException {

    }

    @Override
    public void resetOutboundConnection(String remoteCdn) throws NodeNotFoundException {

    }

    /**
     * Chooses the stream for the next agent. Non-unique mode allows repeats and makes the local
     * name distinct with a counter. Unique mode excludes anything already used as a local name by
     * a current agent, and returns null when nothing is left.
     */
    private StreamOptions getNextStream(ArrayList<BaseAgent> agents) {

		if (!uniqueStreams) {
            String stream = getNextStreamName();

            if (log.isDebugEnabled())
                log.debug("Next stream name "+stream);

            if (stream == null)
                return null;

            StreamOptions options = new StreamOptions();
            options.remoteName = stream;

            if (useProfiles) {
                String profile = getNextProfile();

                if (log.isDebugEnabled())
                    log.debug("Next profile "+profile);

                // With useProfileName the profile key is appended to the requested name (cam1 plus
                // 720p requests cam1720p) and no profile object is sent; otherwise the name is
                // kept and the profile object is passed.
                if (useProfileName) {
                    options.remoteName+=profile;
                } else {
                    options.profile = ProfilesConfig.getInstance().getProfiles().get(profile);
                }
            }

            // The local name is the base stream plus the counter and never includes the profile:
            // cam1 with counter 4 becomes cam14.
            uniqueIndex++;
            options.localName = stream+uniqueIndex;
            return options;
        } else {

            // Local and remote names are the same stream here, so subtracting agents' local names
            // leaves only streams that no current agent plays.
            if (!useProfiles) {
                Set<String> streams = getCDNAvailableStreams();

                for (BaseAgent agent:agents) {
                    streams.remove(agent.getLocalStreamName());
                }

                if (streams.size() > 0) {
                    int i = this.random.nextInt(streams.size());
                    String streamName = new ArrayList<String>(streams).get(i);
                    return new StreamOptions(streamName, streamName, null);
                }

                return null;
            }

            Set<String> streams = getCDNAvailableStreams();
            Map<String, IStreamProfile> profiles = ProfilesConfig.getInstance().getProfiles();
            // Each candidate is the stream name concatenated with a profile key, and that string
            // becomes the local name, which lets the subtraction below match agents' local names.
            Set<String> combinations = new HashSet<String>(streams.size()*profiles.size());

            for (String streamName:streams)
                for (String profileName:profiles.keySet())
                    combinations.add(streamName+profileName);

            for (BaseAgent agent:agents) {
                combinations.remove(agent.getLocalStreamName());
            }

            if (combinations.size() > 0) {

                if (log.isDebugEnabled())
                    log.debug("Available streams "+combinations.size());

                // The set is copied to a list so a random index can select one entry.
                int i = this.random.nextInt(combinations.size());
                String combination = new ArrayList<String>(combinations).get(i);

                IStreamProfile streamProfile = null;
                String name = null;

                // Without useProfileName, the first profile key the combination ends with is
                // chosen, and the remote name is the text before that key's first occurrence:
                // cam1720p with key 720p gives remote cam1 and that profile.
                if (!useProfileName) {
                    for (String profile:profiles.keySet())
                        if (combination.endsWith(profile)) {
                            streamProfile = profiles.get(profile);
                            name = combination.substring(0, combination.indexOf(profile));
                            break;
                        }
                } else {
                    name = combination;
                }

                // name stays null only when no profile key matches the end of the combination.
                if (name == null) {
                    log.warn("Failed to find profile for stream "+combination);
                    return null;
                }

                return new StreamOptions(combination, name, streamProfile);

            } else {
                if (log.isDebugEnabled())
                    log.debug("No streams available");
            }
            return null;
        }
    }

	/**
	 * Candidates are the distinct values of the routing table's route map minus the reserved
	 * stream; a fresh set is returned, so callers may remove entries from it.
	 */
	private Set<String> getCDNAvailableStreams() {
		Map<String, String> streams = routing.getRoutes();
		Set<String> available = new HashSet<String>(streams.values());
		available.remove(reservedStream);
		return available;
	}

	/**
	 * Uniform random pick among the candidates; null when there are none, which makes pull return
	 * false.
	 */
	private String getNextStreamName() {
		Set<String> available = getCDNAvailableStreams();

		if (available.isEmpty()) {
			return null;
		}

		ArrayList<String> streamList = new ArrayList<String>(available);
		int i = random.nextInt(streamList.size());
		return streamList.get(i);
	}

	/**
	 * Uniform random pick among profile keys; the profile map must be non-empty, because
	 * nextInt(0) throws.
	 */
	private String getNextProfile() {
		Collection<String> profiles = ProfilesConfig.getInstance().getProfiles().keySet();
        int i = random.nextInt(profiles.size());

        return new ArrayList<String>(profiles).get(i);
	}

	/**
	 * localName is compared with agents' local stream names in the uniqueness checks, remoteName
	 * is what is requested from the entry node, and profile may be null.
	 */
	class StreamOptions {
		public StreamOptions() {

		}

		public StreamOptions(String localName, String remoteName, IStreamProfile profile) {
			this.localName = localName;
			this.remoteName = remoteName;
			this.profile = profile;
		}

		public String localName;
		public String remoteName;
		public IStreamProfile profile;
	}

}
