/*
 * Tracks neighbor CDN nodes keyed by resolved id and runs a background loop that moves each one
 * through PASSIVE, ACTIVE and REMOVED handling. Nodes enter the map in three ways: from the seed
 * node in the constructor, from inbound transport connections in onConnection, and from node lists
 * reported by neighbors in onNodes. Node callbacks from INodeListener feed stream, profile and
 * state changes into the routing table, each under that Node's monitor. The broadcast methods send
 * local route, profile and access list changes to every known node, logging each node's failure
 * separately so the remaining nodes still get the update. The constructor starts the thread
 * itself, and shutdown() clears the flag the loop checks.
 */
package com.norvanix.cdn.node;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.config.CDN_VERSION;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.message.ISynchronizedMessageHandle;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.routing.IRoutingTable;
import com.norvanix.cdn.security.CDNSecurityService;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.cdn.stream.IStreamStorage;
import com.norvanix.cdn.transport.ICDNTransport;
import com.norvanix.cdn.transport.ICDNTransportListener;
import com.norvanix.cdn.transport.IConnection;
import com.norvanix.cdn.transport.IConnectionStats;
import com.norvanix.cdn.util.CDNResolveService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNNodes extends Thread implements ICDNTransportListener, INodeListener {
    private static final Logger log = LoggerFactory.getLogger(CDNNodes.class);
    /**
     * Keyed by Node.getId(); a ConcurrentHashMap so the run loop can iterate and remove entries
     * while transport and listener threads add new ones.
     */
    private final ConcurrentHashMap<String, Node> nodes = new ConcurrentHashMap<>();
    /**
     * Ids queued by removeNode; returned as a copy by removedNodes() and cleared at the end of
     * each loop pass, after processRemovedNodes has run.
     */
    private final Set<String> pendingToRemoveNodes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * At most one in-flight connect attempt per PASSIVE node id; the connect thread removes its
     * own entry when done, so the next pass can try again.
     */
    private final ConcurrentHashMap<String, ConnectionInitiator> pendingConnects = new ConcurrentHashMap<>();
    private final ICDNTransport transport;
    private final IStreamStorage storage;
    private final IRoutingTable routing;
    private final CDNRole role;
    private final List<String> groups;
    /**
     * Serializes the check-then-put in onConnection and onNodes so one id never gets two Node
     * objects.
     */
    private final Object nodeCreationLock = new Object();
    private final CDNResolveService resolveService;
    /**
     * Resolved the same way as seed and reported ids, so createNode can compare them directly and
     * skip itself.
     */
    private final String self;
    /**
     * Volatile because shutdown() writes it from another thread while run() reads it.
     */
    private volatile boolean running = true;
    /**
     * Sleep between loop passes, in milliseconds.
     */
    private final int interval;
    private final int routeRefreshInterval;
    private final int stateRefreshInterval;
    private final int versionRefreshInterval;
    private final int aclRefreshInterval;
    private final int groupRefreshInterval;
    private final int roleRefreshInterval;
    /**
     * Seconds a node may stay PASSIVE before eviction; -1 disables eviction.
     */
    private final int cdnNodesTimeout;
    private final boolean originToOriginRoutePropagation;
    private final ICDNNodeStateProvider stateProvider;
    private final CDNSecurityService securityService;
    private final boolean useGroupForOriginTranscoderRelation;
    private final ICDNControllerHandle controllerHandle;

    public CDNNodes(final ICDNTransport transport,
                    final IStreamStorage storage,
                    final IRoutingTable routing,
                    final ICDNNodeStateProvider stateProvider,
                    final CDNRole role,
                    final List<String> groups,
                    String seedNode,
                    String localIp,
                    int interval,
                    int routeRefreshInterval,
                    int stateRefreshInterval,
                    int cdnNodesTimeout,
                    CDNResolveService resolveService,
                    CDNSecurityService securityService,
                    boolean originToOriginRoutePropagation,
                    boolean useGroupForOriginTranscoderRelation,
                    int versionRefreshInterval,
                    int aclRefreshInterval,
                    int groupRefreshInterval,
                    int roleRefreshInterval) {
        this.transport = transport;
        // From here on the transport can deliver inbound connections to onConnection.
        transport.addListener(this);
        this.storage = storage;
        this.routing = routing;
        this.stateProvider = stateProvider;
        this.role = role;
        this.groups = groups;
        this.interval = interval;
        this.routeRefreshInterval = routeRefreshInterval;
        this.stateRefreshInterval = stateRefreshInterval;
        this.versionRefreshInterval = versionRefreshInterval;
        this.aclRefreshInterval = aclRefreshInterval;
        this.groupRefreshInterval = groupRefreshInterval;
        this.roleRefreshInterval = roleRefreshInterval;
        this.cdnNodesTimeout = cdnNodesTimeout;
        this.resolveService = resolveService;
        this.self = resolveService.resolve(localIp);
        this.securityService = securityService;
        this.originToOriginRoutePropagation = originToOriginRoutePropagation;
        this.useGroupForOriginTranscoderRelation = useGroupForOriginTranscoderRelation;
        // Exposes only route calculation requests, delegating to this object's
        // requestRouteCalculation.
        this.controllerHandle = new ICDNControllerHandle() {
            @Override
            public boolean requestRouteCalculation(ISynchronizedMessageHandle<CDNMessage> messageHandle, String streamName, Profile profile) {
                return CDNNodes.this.requestRouteCalculation(messageHandle, streamName, profile);
            }
        };

        // The seed node is optional; a null or empty value starts with an empty node map.
        if (seedNode != null && !"".equals(seedNode)) {
            createNode(resolveService.resolve(seedNode));
        }
        setName(CDNNodes.class.getName());
        if (log.isDebugEnabled()) log.debug("Initialized with ip " + localIp + " role " + role);
        // The node loop starts as soon as construction finishes, with no separate start call.
        start();
    }

    public ICDNControllerHandle getControllerHandle() {
        return controllerHandle;
    }

    /**
     * A failure for one node is logged and the loop moves on, so the remaining nodes still get the
     * route.
     */
    public void advertiseRoute(IStream stream) {
        for (Node node : nodes.values()) {
            try {
                node.advertiseRoute(stream);
            } catch (Exception e) {
                log.warn("Failed to advertise route to node " + node.getId(), e);
            }
        }
    }

    public void deleteRoute(IStream s) {
        for (Node node : nodes.values()) {
            try {
                node.advertiseRouteDead(s);
            } catch (Exception e) {
                log.warn("Failed to delete route from node " + node.getId(), e);
            }
        }
    }

    public void advertiseProfile(IStream s, IComponentStreamProfile p) {
        for (Node node : nodes.values()) {
            try {
                node.advertiseProfile(s, p);
            } catch (Exception e) {
                log.warn("Failed to advertise profile to node " + node.getId());
            }
        }
    }

    public void deleteProfile(IStream s, IComponentStreamProfile p) {
        for (Node node : nodes.values()) {
            try {
                node.advertiseProfileDead(s, p);
            } catch (Exception e) {
                log.warn("Failed to delete profile from node " + node.getId(), e);
            }
        }
    }

    public void advertiseAccessListNewEntries(String stream, Set<String> addresses) {
        for (Node node : nodes.values()) {
            try {
                node.advertiseAccessListNewEntries(stream, addresses);
            } catch (Exception e) {
                log.warn("Failed to advertise new acl entries to node " + node.getId(), e);
            }
        }
    }

    public void advertiseAccessListDeleteEntries(String stream, Set<String> addresses) {
        for (Node node : nodes.values()) {
            try {
                node.advertiseAccessListDeleteEntries(stream, addresses);
            } catch (Exception e) {
                log.warn("Failed to advertise delete acl entries to node " + node.getId(), e);
            }
        }
    }

    public void advertiseAccessListRemoved(String stream) {
        for (Node node : nodes.values()) {
            try {
                node.advertiseAccessListRemoved(stream);
            } catch (Exception e) {
                log.warn("Failed to advertise acl removal to node " + node.getId(), e);
            }
        }
    }

    /**
     * Uses the first CONTROLLER node in this node's group, in the map's iteration order, and
     * returns that node's result. It returns false when no such controller is known.
     */
    public boolean requestRouteCalculation(ISynchronizedMessageHandle<CDNMessage> handle, String stream, Profile profile) {
        Node controller = null;
        for (Node node : nodes.values()) {
            if (CDNRole.CONTROLLER.equals(node.getRole()) && node.isInTheGroup()) {
                controller = node;
                break;
            }
        }
        if (controller != null) {
            return controller.requestRouteCalculation(handle, stream, profile);
        } else {
            return false;
        }
    }

    /**
     * Resets only the inbound side of the node's connection; an unknown id throws instead of being
     * ignored.
     */
    public void resetInboundConnection(String nodeId) throws NodeNotFoundException {
        Node node = nodes.get(nodeId);
        if (node != null) {
            node.getConnection().resetInbound();
        } else {
            throw new NodeNotFoundException("Node " + nodeId + " not found");
        }
    }

    public void resetOutboundConnection(String nodeId) throws NodeNotFoundException {
        Node node = nodes.get(nodeId);
        if (node != null) {
            node.getConnection().resetOutbound();
        } else {
            throw new NodeNotFoundException("Node " + nodeId + " not found");
        }
    }

    /**
     * A connection whose id is already known is ignored, so a node already created from the seed
     * or a node list keeps its existing Node and listener.
     */
    @Override
    public void onConnection(IConnection c) {
        synchronized (nodeCreationLock) {
            if (nodes.containsKey(c.getId())) {
                return;
            }
            Node node = new Node(c, role, groups, stateProvider, securityService, originToOriginRoutePropagation, useGroupForOriginTranscoderRelation);
            nodes.put(node.getId(), node);
            node.addListener(this);
        }
    }

    /**
     * Ids are resolved first so they match the map keys, then only unknown ones are created under
     * the lock. Example: known {A}, reported {A, B} gives a new Node for B only; createNode also
     * drops self and loopback ids.
     */
    @Override
    public void onNodes(Set<String> nodeIds) {
        final Set<String> missingNodes = new HashSet<>();
        for (String id: nodeIds) {
            missingNodes.add(resolveService.resolve(id));
        }
        synchronized (nodeCreationLock) {
            missingNodes.removeAll(this.nodes.keySet());
            for (String n: missingNodes) {
                createNode(n);
            }
        }
    }

    /**
     * Only marks matching nodes REMOVED; the next run pass drops them from the map and the
     * transport. Unknown ids have no effect, and nothing is queued in pendingToRemoveNodes.
     */
    @Override
    public void onNodesToRemove(Set<String> ids) {
        for (String id: ids) {
            for (Node node: nodes.values()) {
                if (node.getId().equals(id)) {
                    node.setState(NodeState.REMOVED);
                }
            }
        }
    }

    /**
     * Any state other than ACTIVE drops every route learned from that node for its last reported
     * group.
     */
    @Override
    public void onState(Node node) {
        synchronized (node) {
            if (!node.getState().equals(NodeState.ACTIVE)) {
                routing.removeAll(node.getId(), node.getLastReportedGroup());
            }
        }
    }

    @Override
    public void onCdnState(Node node) {
        synchronized (node) {
            // In case of useGroupForOriginTranscoderRelation we communicate with every node, and
            // should process cdn state changes for every one.
            // When there is no useGroupForOriginTranscoderRelation then cdn state matters only for
            // the nodes we are processing the group with.
            if (useGroupForOriginTranscoderRelation || node.isInTheGroup()) {
                routing.onCdnNodeStateChanged(node.getId(), node.getCdnState(), node.getRole(), node.getLastReportedGroup());
            }
        }
    }

    /**
     * Treats the set as a full snapshot of the node's streams. Example: routes s1 and s2 for the
     * node with a refresh of {s2, s3} adds s3 and removes s1. An empty set removes all of that
     * node's routes.
     */
    @Override
    public void onStreamsRefresh(Node node, Set<IStream> streams) {
        synchronized (node) {
            Set<String> streamNames = new HashSet<>(streams.size());
            for (IStream stream : streams) {
                routing.add(stream, node.getId());
                streamNames.add(stream.getName());
            }
            routing.removeUnknownRoutes(node.getId(), streamNames);
        }
    }

    @Override
    public void onStreamUpdate(Node node, boolean raised, IStream stream) {
        // A raised stream adds a route. Otherwise routing.remove returns true only when the node
        // held the last route for that stream.
        synchronized (node) {
            if (raised) {
                routing.add(stream, node.getId());
            } else if (routing.remove(stream.getName(), node.getId())) {
                // Node removed the last route to stream. We should clear security data for this stream
                securityService.removeList(stream.getName());
            }
        }
    }

    @Override
    public void onProfileUpdate(Node node, boolean raised, String stream, IComponentStreamProfile profile) {
        synchronized (node) {
            if (raised) {
                routing.addProfile(stream, node.getId(), profile);
            } else {
                routing.removeProfile(stream, node.getId(), profile);
            }
        }
    }

    /**
     * An already active transcoder for the stream is preferred. Otherwise the next available
     * transcoder among lookupIn is chosen, and null is returned when none can be found.
     */
    @Override
    public String onRouteCalculationRequest(String stream, IComponentStreamProfile profile, IComponentStreamProfile targetProfile, List<String> lookupIn) {
        final String transcoderId;
        try {
            transcoderId = routing.getActiveTranscodingNode(stream);
            if (transcoderId != null && !"".equals(transcoderId)) {
                return transcoderId;
            }
            return routing.getNextAvailableTranscoder(stream, lookupIn, null);
        } catch (TranscoderUnavailableException e) {
            return null;
        }
    }

    /**
     * A read-only view of the live key set, so later additions and removals show through it.
     */
    @Override
    public Set<String> publishNodes() {
        return Collections.unmodifiableSet(nodes.keySet());
    }

    @Override
    public Set<IStream> publishStreams() {
        return storage.getStreams();
    }

    /**
     * Returns a copy, so clearing the pending set in run() does not empty a set the caller still
     * holds.
     */
    @Override
    public Set<String> removedNodes() {
        Set<String> remove = new HashSet<>();
        remove.addAll(pendingToRemoveNodes);
        return remove;
    }

    /**
     * Skips this node's own id and loopback ids. A failure to get or create the connection is
     * logged and leaves the node out of the map. Callers other than the constructor hold
     * nodeCreationLock.
     */
    private void createNode(String id) {
        try {
            if (self != null && self.equals(id)) {
                return;
            }
            if ("127.0.0.1".equals(id) || "localhost".equals(id)) {
                return;
            }
            Node node = new Node(transport.getOrCreateConnection(id), role, groups, stateProvider, securityService, originToOriginRoutePropagation, useGroupForOriginTranscoderRelation);
            nodes.put(node.getId(), node);
            node.addListener(this);
        } catch (Exception e) {
            log.error("Failed to create node ", e);
        }
    }

    public String getSelf() {
        return self;
    }

    /**
     * The loop ends at its next check of running; a thread already in sleep finishes that sleep
     * first.
     */
    public void shutdown() {
        if (running) {
            running = false;
        }
    }

    /**
     * Each pass handles every node with its own catch, so one failing node does not stop the rest.
     * It then notifies the remaining nodes of queued removals and clears the queue. An interrupt
     * during sleep is logged and the loop keeps going.
     */
    @Override
    public void run() {
        while (running) {
            try {
                for (Iterator<Node> iterator = nodes.values().iterator(); iterator.hasNext(); ) {
                    try {
                        processNode(iterator);
                    } catch (Throwable e) {
                        log.error("Error while process node ", e);
                    }
                }
                if (!pendingToRemoveNodes.isEmpty()) {
                    processRemovedNodes();
                }
                pendingToRemoveNodes.clear();
            } catch (Throwable e) {
                log.error("Error while process nodes ", e);
            }
            try {
                sleep(interval);
            } catch (InterruptedException e) {
                log.warn("Interrupted", e);
            }
        }
    }

    /**
     * Runs after the node pass, so a node that removeNode marked REMOVED has already left the map;
     * only the remaining nodes emit the removal.
     */
    private void processRemovedNodes() {
        for (Node node: nodes.values()) {
            node.emitNodeRemove();
        }
    }

    /**
     * Advances the caller's iterator, so iterator.remove() drops exactly this node. The time is
     * read once per node and shared by every interval check below.
     */
    private void processNode(Iterator<Node> iterator) {
        long now = System.currentTimeMillis();
        Node node = iterator.next();

        if (log.isDebugEnabled()) {
            log.debug("Process node " + node);
        }

        switch (node.getState()) {
            case PASSIVE: {
                // Evicts a node PASSIVE for at least the timeout. Example: cdnNodesTimeout 30
                // evicts once 30000 ms have passed since it entered PASSIVE.
                if (cdnNodesTimeout != -1 && now - node.getTimeEnteredIntoPassiveStateMs() >= cdnNodesTimeout * 1000) {
                    iterator.remove();
                    transport.removeConnection(node.getId());
                } else {
                    // computeIfAbsent returns the in-flight initiator when one exists, and its
                    // start() runs the thread only once, so repeated passes do not start a second
                    // connect.
                    pendingConnects.computeIfAbsent(node.getId(), __ -> new ConnectionInitiator(new Thread(() -> {
                        try {
                            transport.getOrCreateConnection(node.getId());
                            node.connect();
                        } catch (Exception e) {
                            log.error("Failed to connect to node " + node.getId(), e.getMessage());
                            if (log.isDebugEnabled()) {
                                log.error("{}", e);
                            }
                        }
                        // Runs after both success and failure, so the next pass can start a new
                        // attempt if the node is still PASSIVE.
                        pendingConnects.remove(node.getId());
                    }))).start();
                }
                break;
            }
            case ACTIVE:
                refreshNodeState(now, node);
                break;
            case REMOVED: {
                if (log.isDebugEnabled()) {
                    log.debug("Remove " + node.getId());
                }
                // Drops the node from the map and closes it in the transport in the same pass.
                iterator.remove();
                transport.removeConnection(node.getId());
                break;
            }
        }
    }

    /**
     * Each refresh kind has its own last-sent time on the node and is emitted once its interval
     * has elapsed. Example: routeRefreshInterval 5000 with the last send at 10000 emits at now
     * 15000. Version and node-list refreshes go only to nodes reporting version 2.1 or newer.
     */
    private void refreshNodeState(long now, Node node) {
        if (now - node.getLastRouteRefreshSent() >= routeRefreshInterval) {
            node.emitRouteRefresh();
        }
        if (now - node.getLastStateRefreshSent() >= stateRefreshInterval) {
            node.emitStateRefresh();
        }
        if (now - node.getLastVersionRefreshSent() >= versionRefreshInterval) {
            if (CDN_VERSION.equalOrGreater(node.getVersion(), "2.1")) {
                node.emitVersionRefresh();
                // fewer than two nodes known: ask this node for its node list
                if (nodes.size() < 2) {
                    node.emitNodeRefreshRequest();
                }
            }
        }
        if(now - node.getLastAclRefreshSent() >= aclRefreshInterval) {
            node.emitAclRefresh();
        }
        if(now - node.getLastGroupRefreshSent() >= groupRefreshInterval) {
            node.emitGroupRefresh();
        }
        if (now - node.getLastRoleRefreshSent() >= roleRefreshInterval) {
            node.emitRoleRefresh();
        }
    }

    /**
     * Only a PASSIVE node can be removed this way, and an active or unknown node returns false.
     * Marking it REMOVED lets the next pass drop it, and queueing the id makes that pass notify
     * the other nodes.
     */
    public boolean removeNode(String nodeId) {
        Node node = nodes.get(nodeId);
        if (node != null && NodeState.PASSIVE.equals(node.getState())) {
            node.setState(NodeState.REMOVED);
            pendingToRemoveNodes.add(node.getId());
            return true;
        }
        return false;
    }

    /**
     * Each entry reads the live Node when a getter is called, so values reflect the node at that
     * moment rather than at list creation.
     */
    public List<ICDNNodeInfo> getNodes() {
        ArrayList<ICDNNodeInfo> list = new ArrayList<>(this.nodes.size());
        for (Node node : nodes.values()) {
            list.add(new ICDNNodeInfo() {
                @Override
                public String getId() {
                    return node.getId();
                }

                @Override
                public String getRole() {
                    return node.getRole().toString();
                }

                @Override
                public String getGlobalState() {
                    return node.getState().toString();
                }

                @Override
                public String getProcessingState() {
                    return node.getCdnState().toString();
                }

                @Override
                public String getVersion() {
                    return node.getVersion();
                }

                @Override
                public String getGroup() {
                    return node.getLastReportedGroup();
                }

                @Override
                public Boolean isInboundConnected() {
                    return node.getConnection().isInboundConnected();
                }

                @Override
                public Boolean isOutboundConnected() {
                    return node.getConnection().isOutboundConnected();
                }

                @Override
                public IConnectionStats getConnectionStats() {
                    return node.getConnection().getStats();
                }
            });
        }
        return list;
    }

    public CDNRole getRole() {
        return role;
    }

    /**
     * Wraps a thread so start() runs it at most once; the unsynchronized check is enough because
     * only the run loop calls it.
     */
    static class ConnectionInitiator {
        private volatile boolean started = false;
        private Thread thread;

        public ConnectionInitiator(Thread thread) {
            this.thread = thread;
        }

        public void start() {
            if (!started) {
                started = true;
                thread.start();
            }
        }
    }
}
