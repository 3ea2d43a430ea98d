/*
 * Manages one CDN peer reached over an IConnection: it decodes incoming CDN messages, updates the
 * peer's role, group membership, CDN state and protocol version, and notifies the registered
 * INodeListener instances. Outgoing traffic goes through the inner NodeEmiter, which checks
 * message support against the negotiated version. That version comes from the inner
 * VersionDiscoveryHelper, which steps the advertised version down until the peer answers.
 * Connection state changes drive transitionToState. Going ACTIVE sends an initial probe. The first
 * VERSION_REFRESH or GROUP_REFRESH then triggers a one-time startup pack of refresh messages,
 * which is rearmed when the node goes PASSIVE.
 */
package com.norvanix.cdn.node;

import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.config.CDN_VERSION;
import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.message.Context;
import com.norvanix.cdn.message.ExtendedRouteRefresh;
import com.norvanix.cdn.message.ExtendedRouteUpdate;
import com.norvanix.cdn.message.GroupRefresh;
import com.norvanix.cdn.message.ISynchronizedMessageHandle;
import com.norvanix.cdn.message.MessageSupport;
import com.norvanix.cdn.message.NodeRefresh;
import com.norvanix.cdn.message.NodeRemove;
import com.norvanix.cdn.message.ProfileUpdate;
import com.norvanix.cdn.message.RoleRefresh;
import com.norvanix.cdn.message.RouteCalculationRequest;
import com.norvanix.cdn.message.RouteCalculationResponse;
import com.norvanix.cdn.message.RouteRefresh;
import com.norvanix.cdn.message.RouteUpdate;
import com.norvanix.cdn.message.StateRefresh;
import com.norvanix.cdn.message.StreamAccessListNodeIdUpdate;
import com.norvanix.cdn.message.StreamAccessListRefresh;
import com.norvanix.cdn.message.StreamAccessListUpdate;
import com.norvanix.cdn.message.VersionRefresh;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.security.CDNSecurityService;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.cdn.stream.Stream;
import com.norvanix.cdn.transport.IConnection;
import com.norvanix.cdn.transport.IConnectionListener;
import com.norvanix.cdn.util.ListenerUtil;
import com.norvanix.frep.FrepService;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.CdnEventType;
import com.norvanix.sdk.setting.Settings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Node extends ListenerUtil<INodeListener> {
    private static final Logger log = LoggerFactory.getLogger(Node.class);

    /**
     * Read and written under stateLock by getState and setState; transitionToState also assigns it
     * while setState holds the lock.
     */
    private NodeState state;
    private final IConnection connection;
    private final CDNRole localRole;
    private CDNRole remoteRole;
    /**
     * Timestamps in epoch milliseconds of the last attempt to send each refresh; -1 means none has
     * been attempted since construction.
     */
    private long lastRouteRefreshSent = -1;
    private long lastStateRefreshSent = -1;
    private long lastVersionRefreshSent = -1;
    private long lastAclRefreshSent = -1;
    private long lastGroupRefreshSent = -1;
    private long lastRoleRefreshSent = -1;
    /**
     * Set to the current time on entering PASSIVE and to -1 on entering ACTIVE.
     */
    private long timeEnteredIntoPassiveStateMs;
    private final ICDNNodeStateProvider stateProvider;
    /**
     * Last state the peer reported in STATE_REFRESH; reset to UNKNOWN whenever the node goes
     * PASSIVE or REMOVED.
     */
    private CDNNodeState cdnState;
    /**
     * True when the peer's reported groups share at least one entry with localGroups, or when both
     * lists are empty.
     */
    private boolean inTheGroup;
    private final List<String> localGroups;
    /**
     * First group from the last non-empty GROUP_REFRESH. It and lastReportedGroups are cleared on
     * each transition to ACTIVE.
     */
    private String lastReportedGroup;
    private List<String> lastReportedGroups;
    /**
     * Guards onCdnVersionDiscovered so the startup pack goes out once per connection; volatile
     * because message handling and state transitions may run on different threads.
     */
    private volatile boolean startupPackSent;
    private final CDNSecurityService securityService;
    private final NodeEmiter emiter;
    private final boolean originToOriginRoutePropagation;
    private final boolean useGroupForOriginTranscoderRelation;
    /**
     * Route calculation requests awaiting a response, keyed by the handle id; an entry is added on
     * send and removed when the matching response arrives.
     */
    private final ConcurrentHashMap<String, ISynchronizedMessageHandle<CDNMessage>> synchronizedMessageHandleMap;
    private final Object stateLock = new Object();
    private final VersionDiscoveryHelper versionDiscoveryHelper;

    /**
     * Starts PASSIVE with an unknown CDN state. It then subscribes to the connection, so every
     * connect or disconnect event and every inbound message reaches setState or processMessage.
     */
    Node(IConnection connection, CDNRole role, List<String> nodeGroups, ICDNNodeStateProvider stateProvider, CDNSecurityService securityService, boolean originToOriginRoutePropagation, boolean useGroupForOriginTranscoderRelation) {
        super(INodeListener.class);
        state = NodeState.PASSIVE;
        cdnState = CDNNodeState.UNKNOWN;
        startupPackSent = false;
        inTheGroup = false;
        lastReportedGroup = null;
        lastReportedGroups = null;
        localRole = role;
        this.localGroups = nodeGroups;
        this.stateProvider = stateProvider;
        this.connection = connection;
        timeEnteredIntoPassiveStateMs = System.currentTimeMillis();
        // The peer is assumed to be an ORIGIN until its first ROLE_REFRESH, which affects
        // routingSendAllowed and aclSendAllowed in the meantime.
        remoteRole = CDNRole.ORIGIN;
        this.securityService = securityService;
        this.emiter = new NodeEmiter();
        // Until the peer's version is discovered, support checks use the forced version from
        // settings; "2.5" is the highest version this node advertises.
        this.versionDiscoveryHelper = new VersionDiscoveryHelper(Settings.CDN_NODE_FORCE_VERSION.getValue(), "2.5");
        this.originToOriginRoutePropagation = originToOriginRoutePropagation;
        this.useGroupForOriginTranscoderRelation = useGroupForOriginTranscoderRelation;
        this.synchronizedMessageHandleMap = new ConcurrentHashMap<>();
        connection.addListener(new IConnectionListener() {
            @Override
            public void onStateChange(IConnection connection) {
                if (connection.isConnected()) {
                    setState(NodeState.ACTIVE);
                } else {
                    setState(NodeState.PASSIVE);
                }
            }

            @Override
            public void onMessage(CDNMessage message) {
                processMessage(message);
            }
        });
        // The listener only sees later changes, so a connection that is already up is promoted to
        // ACTIVE here explicitly.
        if (connection.isConnected()) {
            setState(NodeState.ACTIVE);
        }
        if (log.isDebugEnabled()) {
            log.debug("New CDN node created, ip " + connection.getId());
        }
    }

    /**
     * Dispatches on the message type string and casts to the matching class. Every message,
     * including an unknown type, is passed to sendFREPEvent after the switch.
     */
    private void processMessage(CDNMessage message) {
        if (log.isDebugEnabled()) {
            log.debug(getId() + " Received message " + message.getType() + " message:\n" + message);
        }

        switch (message.getType()) {
            case "ROLE_REFRESH": {
                // The previous role is kept so that the reaction below happens only on an actual
                // change.
                CDNRole localRemoteRole = remoteRole;
                remoteRole = ((RoleRefresh) message).getRole();
                if (log.isDebugEnabled()) {
                    log.debug("Remote role " + remoteRole);
                }
                if (!localRemoteRole.equals(remoteRole)) {
                    // While the peer counted as ORIGIN, routes may have been held back by
                    // routingSendAllowed, so a full route refresh is sent now that its role is
                    // different.
                    if (localRemoteRole.equals(CDNRole.ORIGIN)) {
                        emiter.emitRouteRefresh();
                    }
                    // A peer that becomes a TRANSCODER has listeners notified of any CDN state
                    // already known, so they do not wait for the next STATE_REFRESH.
                    if (remoteRole.equals(CDNRole.TRANSCODER)) {
                        if (!cdnState.equals(CDNNodeState.UNKNOWN)) {
                            for (INodeListener listener : listeners) {
                                listener.onCdnState(this);
                            }
                        }
                    }
                }
                break;
            }
            case "NODE_REFRESH": {
                // A non-null set carries the peer's nodes and is adjusted by the security service
                // before listeners see it; a null set is a request, answered with this side's node
                // list.
                Set<String> newNodes = ((NodeRefresh) message).getNodes();
                if (newNodes != null) {
                    securityService.correctNodeRefreshSet(newNodes);
                    for (INodeListener listener : listeners) {
                        listener.onNodes(newNodes);
                    }
                } else {
                    emiter.emitNodeRefresh();
                }
                break;
            }
            case "ROUTE_REFRESH": {
                Set<String> newStreams = ((RouteRefresh) message).getStreams();
                if (newStreams != null) {
                    Set<IStream> streams = new HashSet<>();
                    for (String name : newStreams) {
                        // Plain route refreshes carry names only, so each stream is rebuilt with
                        // an empty next hop and no profiles.
                        streams.add(IStream.createStream(name, "", Collections.emptyList()));
                    }
                    for (INodeListener listener : listeners) {
                        listener.onStreamsRefresh(this, streams);
                    }
                } else {
                    emiter.emitRouteRefresh();
                }
                break;
            }
            case "ROUTE_UPDATE": {
                RouteUpdate routeUpdate = (RouteUpdate) message;
                for (INodeListener listener : listeners) {
                    // Like ROUTE_REFRESH, the plain update carries only a name, so the stream is
                    // rebuilt with an empty next hop.
                    listener.onStreamUpdate(this, routeUpdate.isAvailable(), IStream.createStream(routeUpdate.getName(), "", Collections.emptyList()));
                }
                break;
            }
            case "VERSION_REFRESH": {
                VersionRefresh versionRefresh = (VersionRefresh) message;
                // Storing the reported version makes it the discovered version;
                // onCdnVersionDiscovered then sends the startup pack the first time only.
                versionDiscoveryHelper.versionReceived(versionRefresh.getVersion());
                if (log.isDebugEnabled()) {
                    log.debug("Node version refresh, " + getId() + " version " + versionRefresh.getVersion());
                }
                onCdnVersionDiscovered();
                break;
            }
            case "STATE_REFRESH": {
                try {
                    // valueOf throws on a name outside CDNNodeState; the catch then leaves
                    // cdnState unchanged and notifies no listener. The state event is logged only
                    // when the value differs from the current one.
                    if (!CDNNodeState.valueOf(((StateRefresh) message).getState()).equals(cdnState)) {
                        RemoteEventLogger.getInstance().logCdnEvent(getId(), CdnEventType.CDN_STATE, ((StateRefresh) message).getState());
                    }
                    cdnState = CDNNodeState.valueOf(((StateRefresh) message).getState());
                    if (log.isDebugEnabled()) {
                        log.debug("New cdn state " + cdnState.toString());
                    }
                    for (INodeListener listener : listeners) {
                        listener.onCdnState(this);
                    }
                } catch (Exception ex) {
                    log.error("Failed to change cdn state to " + ((StateRefresh) message).getState());
                }
                break;
            }
            case "GROUP_REFRESH": {
                // A GROUP_REFRESH counts as a control packet, so the version last advertised is
                // taken as the agreed one before the startup pack check.
                versionDiscoveryHelper.controlPacketReceived();
                onCdnVersionDiscovered();
                List<String> groups = ((GroupRefresh) message).getGroups();
                // Example: remote ["a","b"] and local ["b"] gives true; remote [] and local ["x"]
                // gives false and keeps the previous lastReportedGroup.
                if (groups.isEmpty() && localGroups.isEmpty()) {
                    inTheGroup = true;
                } else {
                    if (!groups.isEmpty()) {
                        lastReportedGroup = groups.get(0);
                        lastReportedGroups = groups;
                    }
                    inTheGroup = groups.stream().anyMatch(localGroups::contains);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Node's group " + groups + ", in the group " + inTheGroup);
                }
                break;
            }
            case "EXTENDED_ROUTE_REFRESH": {
                // Same request-or-data convention as ROUTE_REFRESH, but with full Stream objects,
                // copied into a new set for the listeners.
                Set<Stream> newStreams = ((ExtendedRouteRefresh) message).getStreams();
                if (newStreams != null) {
                    for (INodeListener listener : listeners) {
                        listener.onStreamsRefresh(this, new HashSet<>(newStreams));
                    }
                } else {
                    emiter.emitRouteRefresh();
                }
                break;
            }
            case "EXTENDED_ROUTE_UPDATE": {
                ExtendedRouteUpdate routeUpdate = (ExtendedRouteUpdate) message;
                for (INodeListener listener : listeners) {
                    listener.onStreamUpdate(this, routeUpdate.isAvailable(), routeUpdate.getStream());
                }
                break;
            }
            case "PROFILE_UPDATE": {
                ProfileUpdate profileUpdate = (ProfileUpdate) message;
                for (INodeListener listener : listeners) {
                    listener.onProfileUpdate(this, profileUpdate.isAvailable(), profileUpdate.getName(), profileUpdate.getProfile());
                }
                break;
            }
            case "STREAM_ACCESS_LIST_UPDATE": {
                processAclUpdate((StreamAccessListUpdate) message);
                break;
            }
            case "STREAM_ACCESS_LIST_REFRESH": {
                processAclRefresh((StreamAccessListRefresh) message);
                break;
            }
            case "STREAM_ACCESS_LIST_NODE_ID_UPDATE": {
                StreamAccessListNodeIdUpdate streamAccessListNodeIdUpdate = (StreamAccessListNodeIdUpdate) message;
                // Records, in the security service, the ACL master id the peer reports, keyed by
                // this node's id.
                securityService.updateMasterAcl(getId(), streamAccessListNodeIdUpdate.getId());
                break;
            }
            case "ROUTE_CALCULATION_REQUEST": {
                RouteCalculationRequest routeCalculationRequest = (RouteCalculationRequest) message;
                // The trailing break ends the loop after its first pass, so only the first
                // listener computes the answer and exactly one response is sent.
                for (INodeListener listener : listeners) {
                    String node = listener.onRouteCalculationRequest(routeCalculationRequest.getStream(),
                            routeCalculationRequest.getAudioProfile(), routeCalculationRequest.getVideoProfile(), lastReportedGroups);
                    emiter.emitRouteCalculationResponse(routeCalculationRequest, node);
                    break;
                }
                break;
            }
            case "ROUTE_CALCULATION_RESPONSE": {
                RouteCalculationResponse routeCalculationResponse = (RouteCalculationResponse) message;
                // remove makes the handle one-shot: a repeated or unknown response id finds no
                // entry and is ignored.
                ISynchronizedMessageHandle<CDNMessage> synchronizedMessageHandle = synchronizedMessageHandleMap.remove(routeCalculationResponse.getId());
                if (synchronizedMessageHandle != null) {
                    synchronizedMessageHandle.resolve(message);
                }
                break;
            }
            case "NODE_REMOVE": {
                Set<String> removedNodes = ((NodeRemove) message).getNodes();
                for (INodeListener listener : listeners) {
                    listener.onNodesToRemove(removedNodes);
                }
                break;
            }
            default:
                log.warn("Unknown message " + message.getType());
        }
        sendFREPEvent(message);
    }

    void emitRouteRefresh() {
        emiter.emitRouteRefresh();
    }

    void emitStateRefresh() {
        emiter.emitStateRefresh();
    }

    void emitVersionRefresh() {
        emiter.emitVersionRefresh();
    }

    void emitAclRefresh() {
        emiter.emitAclRefresh();
    }

    void emitGroupRefresh() {
        emiter.emitGroupRefresh();
    }

    void emitRoleRefresh() {
        emiter.emitRoleRefresh();
    }

    void emitNodeRefreshRequest() {
        emiter.emitNodeRefreshRequest();
    }

    void emitNodeRemove() {
        emiter.emitNodeRemove();
    }

    /**
     * Runs once per connection. It logs the version, sets a fresh Context for peers at 2.5 or
     * above, then sends the startup pack. If the peer reported a lower version than the one
     * advertised, a corrected VERSION_REFRESH goes out first.
     */
    private void onCdnVersionDiscovered() {
        if (startupPackSent) {
            return;
        }
        RemoteEventLogger.getInstance().logCdnEvent(getId(), CdnEventType.VERSION, versionDiscoveryHelper.getVersion());
        startupPackSent = true;
        if (CDN_VERSION.equalOrGreater(versionDiscoveryHelper.getVersion(), "2.5")) {
            connection.setContext(new Context());
        }
        if (versionDiscoveryHelper.fastVersionRecoveryNeeded()) {
            emiter.emitVersionRefresh();
        }
        // These emits check support against the version just discovered, so messages unknown to an
        // older peer are skipped rather than sent.
        emiter.emitNodeRefreshRequest();
        emiter.emitRoleRefresh();
        emiter.emitGroupRefresh();
        emiter.emitStateRefresh();
        emiter.emitRouteRefresh();
        emiter.emitAclRefresh();
        emiter.emitAclNodeIdUpdate();
    }

    private void processAclRefresh(StreamAccessListRefresh message) {
        if (log.isDebugEnabled()) {
            log.debug("Process acl refresh " + message);
        }
        RemoteEventLogger.getInstance().logCdnEvent(getId(), CdnEventType.ACL_REFRESH, message);
        securityService.updateListBulk(message, getId());
    }

    /**
     * Removal of the whole list runs before the additions, so a message that both removes a list
     * and adds entries leaves a list holding only the new entries.
     */
    private void processAclUpdate(StreamAccessListUpdate message) {
        if (log.isDebugEnabled()) {
            log.debug("Process acl update " + message);
        }
        RemoteEventLogger.getInstance().logCdnEvent(getId(), CdnEventType.ACL_UPDATE, message);
        String listName = message.getName();
        if (message.isRemoveList()) {
            securityService.removeList(listName);
        }
        if (message.getAdd() != null) {
            securityService.addToList(listName, getId(), message.getAdd().toArray(new String[]{}));
        }
        if (message.getRemove() != null) {
            securityService.removeFromList(listName, message.getRemove().toArray(new String[]{}));
        }
    }

    /**
     * Checks peer eligibility and the role-based next-hop filter first, then sends an
     * ExtendedRouteUpdate or a plain RouteUpdate, depending on the peer's version.
     */
    void advertiseRoute(IStream stream) {
        if (!routingSendAllowed()) {
            return;
        }
        stream = filterStream(stream);
        if (stream == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Advertise route " + stream.getName() + " for node " + getId());
        }
        emiter.emitRouteUpdate(stream, true);
    }

    void advertiseRouteDead(IStream stream) {
        if (!routingSendAllowed()) {
            return;
        }
        stream = filterStream(stream);
        if (stream == null) {
            return;
        }
        emiter.emitRouteUpdate(stream, false);
    }

    void advertiseProfile(IStream stream, IComponentStreamProfile profile) {
        if (!routingSendAllowed()) {
            return;
        }
        stream = filterStream(stream);
        if (stream == null) {
            return;
        }
        emiter.emitProfileUpdate(stream, profile, true);
    }

    void advertiseProfileDead(IStream stream, IComponentStreamProfile profile) {
        if (!routingSendAllowed()) {
            return;
        }
        stream = filterStream(stream);
        if (stream == null) {
            return;
        }
        emiter.emitProfileUpdate(stream, profile, false);
    }

    /**
     * These three pass removeList as false with only additions or only deletions, or true with no
     * entries; NodeEmiter drops them unless this is an ORIGIN talking to a non-ORIGIN peer.
     */
    void advertiseAccessListNewEntries(String listName, Set<String> children) {
        emiter.emitAclUpdate(listName, false, children, null);
    }

    void advertiseAccessListDeleteEntries(String listName, Set<String> children) {
        emiter.emitAclUpdate(listName, false, null, children);
    }

    void advertiseAccessListRemoved(String listName) {
        emiter.emitAclUpdate(listName, true, null, null);
    }

    /**
     * Returns false without registering the handle when the peer's version lacks
     * RouteCalculationRequest.
     */
    boolean requestRouteCalculation(ISynchronizedMessageHandle<CDNMessage> handle, String name, Profile profile) {
        return emiter.emitRouteCalculationRequest(handle, name, profile);
    }

    /**
     * Runs the side effects of a state, assigns it and then notifies listeners via onState.
     * Callers reach it through setState, so it runs while stateLock is held.
     */
    private void transitionToState(NodeState sstate) {
        if (log.isDebugEnabled()) {
            log.debug(getId() + " Transition to state " + sstate);
        }
        RemoteEventLogger.getInstance().logCdnEvent(getId(), CdnEventType.STATE, sstate);
        switch (sstate) {
            case ACTIVE:
                // Groups from an earlier connection are discarded; the peer must report them
                // again.
                lastReportedGroup = null;
                lastReportedGroups = null;
                emiter.emitRoleRefresh();
                emiter.emitNodeRefreshRequest();
                // Sent as a bare RouteRefresh with no streams set, so the peer answers with its
                // routes under the same convention processMessage applies to a null set.
                connection.send(new RouteRefresh());
                lastRouteRefreshSent = System.currentTimeMillis();
                timeEnteredIntoPassiveStateMs = -1;
                // discoveredVersion is null at this point after a PASSIVE reset or at
                // construction, so this first probe advertises the local version "2.5".
                emiter.emitVersionRefresh();
                lastVersionRefreshSent = System.currentTimeMillis();
                break;
            case PASSIVE:
                // Resetting discovery and startupPackSent makes the next connection negotiate the
                // version and send the startup pack again.
                timeEnteredIntoPassiveStateMs = System.currentTimeMillis();
                versionDiscoveryHelper.reset();
                startupPackSent = false;
                cdnState = CDNNodeState.UNKNOWN;
                // The Context set in onCdnVersionDiscovered belongs to one connection and is
                // dropped here.
                connection.setContext(null);
                break;
            case REMOVED:
                cdnState = CDNNodeState.UNKNOWN;
                connection.setContext(null);
                // REMOVED also resets both directions of the connection. Unlike PASSIVE, it keeps
                // the version discovery state and the passive timestamp.
                connection.resetInbound();
                connection.resetOutbound();
                break;
        }
        this.state = sstate;
        for (INodeListener listener : listeners) {
            listener.onState(this);
        }
    }

    private void sendFREPEvent(CDNMessage message) {
        FrepService.getInstance().logCdnMessage(getId(), Settings.CDN_IP.getValue(), message);
    }

    long getLastRouteRefreshSent() {
        return lastRouteRefreshSent;
    }

    long getLastStateRefreshSent() {
        return lastStateRefreshSent;
    }

    public long getLastVersionRefreshSent() {
        return lastVersionRefreshSent;
    }

    public long getLastAclRefreshSent() {
        return lastAclRefreshSent;
    }

    public long getLastGroupRefreshSent() {
        return lastGroupRefreshSent;
    }

    public long getLastRoleRefreshSent() {
        return lastRoleRefreshSent;
    }

    long getTimeEnteredIntoPassiveStateMs() {
        return timeEnteredIntoPassiveStateMs;
    }

    public NodeState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * The field is assigned before transitionToState, and transitionToState assigns it again
     * before notifying listeners; both happen under stateLock.
     */
    public void setState(NodeState state) {
        synchronized (stateLock) {
            this.state = state;
            transitionToState(this.state);
        }
    }

    public String getId() {
        return connection.getId();
    }

    public CDNRole getRole() {
        return remoteRole;
    }

    void connect() throws Exception {
        connection.getOutbound().connect();
    }

    CDNNodeState getCdnState() {
        return cdnState;
    }

    IConnection getConnection() {
        return connection;
    }

    /*Checks if we can send routes from this node*/
    private boolean routingSendAllowed() {
        // Rules are checked in order. A PASSIVE node or an EDGE local role never sends routes.
        // ORIGIN to ORIGIN needs originToOriginRoutePropagation. A TRANSCODER sends only to EDGE
        // or CONTROLLER peers, needs group membership unless useGroupForOriginTranscoderRelation
        // is set, and needs a peer version of at least 2.1.
        if (state.equals(NodeState.PASSIVE)) {
            return false;
        }
        if (localRole.equals(CDNRole.EDGE)) {
            return false;
        }
        if (!originToOriginRoutePropagation && localRole.equals(CDNRole.ORIGIN) && remoteRole.equals(CDNRole.ORIGIN)) {
            return false;
        }
        if (localRole.equals(CDNRole.TRANSCODER)) {
            if (!remoteRole.equals(CDNRole.EDGE) && !remoteRole.equals(CDNRole.CONTROLLER)) {
                return false;
            }
            if (!useGroupForOriginTranscoderRelation && !inTheGroup) {
                return false;
            }
            if (!CDN_VERSION.equalOrGreater(versionDiscoveryHelper.getVersion(), "2.1")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes in place, from the set passed in, every stream that filterStream rejects, then
     * returns that same set.
     */
    private Set<IStream> filterStreams(Set<IStream> streams) {
        Iterator<IStream> iterator = streams.iterator();
        while (iterator.hasNext()) {
            if (filterStream(iterator.next()) == null) {
                iterator.remove();
            }
        }
        return streams;
    }

    /**
     * An ORIGIN advertises only streams with an empty next hop, and a TRANSCODER only streams with
     * a non-empty next hop; other roles pass every stream.
     */
    private IStream filterStream(IStream stream) {
        if (localRole.equals(CDNRole.ORIGIN)) {
            if (!stream.getNextHop().equals("")) {
                return null;
            }
        } else if (localRole.equals(CDNRole.TRANSCODER)) {
            if (stream.getNextHop().equals("")) {
                return null;
            }
        }
        return stream;
    }

    boolean isInTheGroup() {
        return inTheGroup;
    }

    public String getVersion() {
        return versionDiscoveryHelper.getVersion();
    }

    public String getLastReportedGroup() {
        return lastReportedGroup;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Node{");
        sb.append("state=").append(state);
        sb.append(", connection=").append(connection);
        sb.append(", remoteRole=").append(remoteRole);
        sb.append(", cdnState=").append(cdnState);
        sb.append(", inTheGroup=").append(inTheGroup);
        sb.append(", version=").append(getVersion());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Negotiates the protocol version with the peer. A first advert offers the local version; each
     * further advert without a reply or control packet steps one version lower. A received
     * VERSION_REFRESH or a GROUP_REFRESH fixes the version, and reset starts over.
     */
    private class VersionDiscoveryHelper {
        private final String forcedVersion;
        private String discoveredVersion;
        private final String localVersion;
        private String advertisedVersion;
        private boolean controlPacketReceived;

        public VersionDiscoveryHelper(String forcedVersion, String localVersion) {
            this.controlPacketReceived = false;
            this.forcedVersion = forcedVersion;
            this.localVersion = localVersion;
        }

        /**
         * True only when both versions are known and the advertised one is higher than the peer's,
         * meaning a corrected advert is needed.
         */
        boolean fastVersionRecoveryNeeded() {
            if (discoveredVersion == null) {
                return false;
            }
            if (advertisedVersion == null) {
                return false;
            }
            return CDN_VERSION.isGreater(advertisedVersion, discoveredVersion);
        }

        void versionReceived(String version) {
            discoveredVersion = version;
        }

        /**
         * The peer answered with a control packet, so the version this side last advertised is
         * taken as the one both sides use.
         */
        void controlPacketReceived() {
            controlPacketReceived = true;
            discoveredVersion = advertisedVersion;
        }

        /**
         * Falls back to the forced version from settings while nothing has been discovered.
         */
        String getVersion() {
            if (discoveredVersion != null) {
                return discoveredVersion;
            }
            return forcedVersion;
        }

        /**
         * Once a version is discovered it is advertised as is. Otherwise the first call offers
         * localVersion, and every later call before a control packet offers the next lower
         * version.
         */
        String getVersionForAdvert() {
            if (discoveredVersion != null) {
                if (CDN_VERSION.equalOrGreater(discoveredVersion, "2.3")) {
                    advertisedVersion = localVersion;
                }
                advertisedVersion = discoveredVersion;
            } else if (advertisedVersion == null) {
                advertisedVersion = localVersion;
            } else if (!controlPacketReceived) {
                advertisedVersion = CDN_VERSION.nextLowerVersion(advertisedVersion);
            }
            return advertisedVersion;
        }

        /**
         * Clears every negotiated value but keeps forcedVersion and localVersion.
         */
        void reset() {
            discoveredVersion = null;
            advertisedVersion = null;
            controlPacketReceived = false;
        }
    }

    /**
     * Builds and sends each outgoing message type. Each emit method checks MessageSupport against
     * the current version before sending, except emitVersionRefresh, which always sends.
     */
    private class NodeEmiter {
        void emitNodeRefreshRequest() {
            if (!isMessageSupported(NodeRefresh.class)) {
                return;
            }
            NodeRefresh message = new NodeRefresh();
            connection.send(message);
        }

        void emitNodeRefresh() {
            if (!isMessageSupported(NodeRefresh.class)) {
                return;
            }
            Set<String> addresses = new HashSet<>();
            for (INodeListener listener : listeners) {
                addresses.addAll(listener.publishNodes());
            }
            // The peer's own id is removed so it is never advertised back to itself; if nothing
            // remains, no message is sent.
            addresses.remove(getId());
            if (!addresses.isEmpty()) {
                NodeRefresh message = new NodeRefresh();
                message.setNodes(addresses);
                connection.send(message);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("No nodes to advertise");
                }
            }
        }

        void emitNodeRemove() {
            if (!isMessageSupported(NodeRemove.class)) {
                return;
            }
            Set<String> removedNodes = new HashSet<>();
            for (INodeListener listener : listeners) {
                removedNodes.addAll(listener.removedNodes());
            }
            if (!removedNodes.isEmpty()) {
                NodeRemove message = new NodeRemove();
                message.setNodes(removedNodes);
                connection.send(message);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(Node.this.getId() + " No nodes to remove");
                }
            }
        }

        void emitRoleRefresh() {
            // Several refresh methods stamp their timestamp before the support check, so the time
            // advances even when nothing is sent.
            lastRoleRefreshSent = System.currentTimeMillis();
            if (!isMessageSupported(RoleRefresh.class)) {
                return;
            }
            CDNRole role = localRole;
            // Peers below 2.1 are told a TRANSCODER is an ORIGIN, and peers below 2.3 are told a
            // CONTROLLER is an ORIGIN.
            if (!CDN_VERSION.equalOrGreater(versionDiscoveryHelper.getVersion(), "2.1") && localRole.equals(CDNRole.TRANSCODER)) {
                role = CDNRole.ORIGIN;
            } else if (!CDN_VERSION.equalOrGreater(versionDiscoveryHelper.getVersion(), "2.3") && localRole.equals(CDNRole.CONTROLLER)) {
                role = CDNRole.ORIGIN;
            }
            RoleRefresh message = new RoleRefresh();
            message.setRole(role);
            connection.send(message);
        }

        void emitVersionRefresh() {
            lastVersionRefreshSent = System.currentTimeMillis();
            VersionRefresh message = new VersionRefresh();
            // getVersionForAdvert may lower the advertised version on each call, so every call to
            // this method can be a step in the negotiation.
            message.setVersion(versionDiscoveryHelper.getVersionForAdvert());
            connection.send(message);
        }

        void emitRouteRefresh() {
            lastRouteRefreshSent = System.currentTimeMillis();
            if (!routingSendAllowed()) {
                return;
            }
            // Peers supporting ExtendedRouteRefresh get full Stream objects, others only names;
            // the cast assumes listeners publish Stream instances. An empty result sends nothing.
            if (isMessageSupported(ExtendedRouteRefresh.class)) {
                Set<Stream> streams = new HashSet<>();
                for (INodeListener listener : listeners) {
                    for (IStream stream : filterStreams(listener.publishStreams())) {
                        streams.add((Stream) stream);
                    }
                }
                if (!streams.isEmpty()) {
                    ExtendedRouteRefresh message = new ExtendedRouteRefresh();
                    message.setStreams(streams);
                    connection.send(message);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("No routes to advertise");
                    }
                }
            } else {
                Set<String> streams = new HashSet<>();
                for (INodeListener listener : listeners) {
                    for (IStream stream : filterStreams(listener.publishStreams())) {
                        streams.add(stream.getName());
                    }
                }
                if (!streams.isEmpty()) {
                    RouteRefresh message = new RouteRefresh();
                    message.setStreams(streams);
                    connection.send(message);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("No routes to advertise");
                    }
                }
            }
        }

        void emitRouteUpdate(IStream stream, boolean isAvailable) {
            // The same version split as emitRouteRefresh: a full Stream for newer peers, only the
            // name for older ones.
            if (isMessageSupported(ExtendedRouteUpdate.class)) {
                ExtendedRouteUpdate message = new ExtendedRouteUpdate();
                message.setAvailable(isAvailable);
                message.setStream((Stream) stream);
                connection.send(message);
            } else {
                RouteUpdate message = new RouteUpdate();
                message.setName(stream.getName());
                message.setAvailable(isAvailable);
                connection.send(message);
            }
        }

        void emitGroupRefresh() {
            lastGroupRefreshSent = System.currentTimeMillis();
            if (isMessageSupported(GroupRefresh.class)) {
                GroupRefresh message = new GroupRefresh();
                message.setGroups(localGroups);
                connection.send(message);
            }
        }

        void emitProfileUpdate(IStream stream, IComponentStreamProfile profile, boolean isAvailable) {
            if (isMessageSupported(ProfileUpdate.class)) {
                ProfileUpdate message = new ProfileUpdate();
                message.setAvailable(isAvailable);
                message.setName(stream.getName());
                message.setProfile(profile);
                connection.send(message);
            }
        }

        void emitAclUpdate(String listName, boolean removeList, Set<String> add, Set<String> remove) {
            if (!isMessageSupported(StreamAccessListUpdate.class)) {
                return;
            }
            if (!aclSendAllowed()) {
                return;
            }
            StreamAccessListUpdate message = new StreamAccessListUpdate();
            message.setName(listName);
            message.setRemoveList(removeList);
            message.setAdd(add);
            message.setRemove(remove);
            connection.send(message);
        }

        void emitStateRefresh() {
            lastStateRefreshSent = System.currentTimeMillis();
            if (isMessageSupported(StateRefresh.class)) {
                // The state sent is the local one from stateProvider, not the peer's cdnState.
                CDNNodeState cdnNodeState = stateProvider.getCurrentState();
                StateRefresh message = new StateRefresh();
                message.setState(cdnNodeState.toString());
                connection.send(message);
            }
        }

        void emitAclRefresh() {
            lastAclRefreshSent = System.currentTimeMillis();
            if (!isMessageSupported(StreamAccessListRefresh.class)) {
                return;
            }
            if (!aclSendAllowed()) {
                return;
            }
            StreamAccessListRefresh message = new StreamAccessListRefresh();
            message.setAccessLists(securityService.getAclTable());
            connection.send(message);
        }

        void emitAclNodeIdUpdate() {
            if (!isMessageSupported(StreamAccessListNodeIdUpdate.class)) {
                return;
            }
            // EDGE peers are not sent the ACL master id.
            if (CDNRole.EDGE.equals(remoteRole)) {
                return;
            }
            StreamAccessListNodeIdUpdate refresh = new StreamAccessListNodeIdUpdate();
            refresh.setId(securityService.getAclMasterId());
            connection.send(refresh);
        }

        /**
         * The handle is stored before sending so that a response arriving at once still finds it
         * in synchronizedMessageHandleMap.
         */
        boolean emitRouteCalculationRequest(ISynchronizedMessageHandle<CDNMessage> handle, String name, Profile profile) {
            if (!isMessageSupported(RouteCalculationRequest.class)) {
                return false;
            }
            RouteCalculationRequest message = new RouteCalculationRequest();
            message.setId(handle.getId());
            message.setAudioProfile(profile.getAudio());
            message.setVideoProfile(profile.getVideo());
            message.setStream(name);
            message.setGroups(localGroups);
            synchronizedMessageHandleMap.put(handle.getId(), handle);
            connection.send(message);
            return true;
        }

        /**
         * Echoes the request id so the peer can match this response to its pending handle.
         */
        boolean emitRouteCalculationResponse(RouteCalculationRequest request, String node) {
            if (!isMessageSupported(RouteCalculationResponse.class)) {
                return false;
            }
            RouteCalculationResponse message = new RouteCalculationResponse();
            message.setId(request.getId());
            message.setNode(node);
            connection.send(message);
            return true;
        }

        /*Checks if we can send acl messages from this node*/
        private boolean aclSendAllowed() {
            // ACL messages flow only from a local ORIGIN to a peer that is not an ORIGIN.
            if (!localRole.equals(CDNRole.ORIGIN)) {
                return false;
            }
            if (CDNRole.ORIGIN.equals(remoteRole)) {
                return false;
            }
            return true;
        }

        /**
         * Before discovery, getVersion returns the forced version, so support is judged by the
         * setting until the peer answers.
         */
        private boolean isMessageSupported(Class messageClass) {
            return MessageSupport.isSupported(messageClass, versionDiscoveryHelper.getVersion());
        }
    }
}
