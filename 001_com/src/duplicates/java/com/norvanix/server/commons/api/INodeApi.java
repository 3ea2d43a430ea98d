package com.norvanix.server.commons.api;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.ProfileInUseException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.media.stats.quality.QualityInfo;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.IRecordInfo;
import com.norvanix.server.commons.api.license.ILicenseApi;
import com.norvanix.server.commons.rmi.data.INodeStatus;
import com.norvanix.server.commons.rmi.data.IWCSCallAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallConnection;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionFilter;
import com.norvanix.server.commons.rmi.data.impl.DTMF;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.MixerConstraintsAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.PullAgentType;
import com.norvanix.server.commons.rmi.data.impl.RestStreamEvent;
import com.norvanix.server.commons.rmi.data.impl.RtspAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.SipCallFilter;
import com.norvanix.server.commons.rmi.data.impl.SnapshotData;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamFilter;
import com.norvanix.server.commons.rmi.data.impl.Transponder;
import com.norvanix.server.commons.rmi.data.impl.TransponderFilter;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.commons.rmi.operations.exception.AgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.CallNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.CallStartupException;
import com.norvanix.server.commons.rmi.operations.exception.ClientNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.ConnectionNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.DebugException;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.commons.rmi.operations.exception.MixerConflictException;
import com.norvanix.server.commons.rmi.operations.exception.PullAgentStartupException;
import com.norvanix.server.commons.rmi.operations.exception.RecordException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentAlreadyExistsException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentStartupException;
import com.norvanix.server.commons.rmi.operations.exception.SessionNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.SnapshotCreateException;
import com.norvanix.server.commons.rmi.operations.exception.SoundFileNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamTerminatingException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderConflictException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.server.commons.rmi.setting.ISettingModel;
import com.norvanix.sfu.room.RoomApi;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Node-level control operations: load-balancer node list, live streams, calls, transponders,
 * recordings, mixers, CDN state and node settings.
 */
public interface INodeApi extends ILicenseApi {

    /**
     * Returns the load-balancer nodes this node currently holds.
     */
    List<LBNode> getNodes();

    void addNode(LBNode node);

    void updateNode(LBNode node);

    /**
     * Nodes are removed by gateway host, so that host string identifies an LBNode here.
     */
    void removeNode(String gatewayHost);

    /**
     * Declared to throw any Exception, so callers must handle failure of any kind when persisting
     * the node list.
     */
    void saveNodes() throws Exception;

    /**
     * Returns a Boolean result rather than throwing, so callers must check the returned value.
     */
    Boolean startLoadBalancing();

    Boolean stopLoadBalancing();

    /**
     * Status is returned as plain string pairs.
     */
    Map<String, String> getLoadBalancingStatus();

    /**
     * Check if node is alive
     */
    Boolean isAlive();

    /**
     * Get node status
     */
    INodeStatus getServerStatus();

    /**
     * Fails with ClientNotFoundException when the target client of the data is not connected.
     */
    void sendData(Data data) throws ClientNotFoundException;

    /**
     * Get active connections
     */
    List<Connection> getConnections() throws ConnectionNotFoundException;

    /**
     * Find active connections
     */
    List<Connection> findConnections(ConnectionFilter connectionFilter) throws ConnectionNotFoundException;

    /**
     * Set connection log level
     *
     * @param connectionId connection id
     * @param level        log level
     */
    void setLogLevelForConnection(String connectionId, String level);

    /**
     * Terminate connection by id
     *
     * @param connectionId
     */
    void terminateConnection(String connectionId) throws ConnectionNotFoundException;

    /**
     * Start call from URL to stream
     *
     * @param startup CallStartup object
     * @throws UrlConflictException
     * @throws StreamConflictException
     * @throws CallStartupException
     */
    void createCall(CallStartup startup) throws UrlConflictException, StreamConflictException, CallStartupException;

    /**
     * Start call agent connection
     * @param connection
     * @throws UrlConflictException
     */
    void createWCSCallAgent(Connection connection) throws UrlConflictException;

    /**
     * Get call agents list
     *
     * @return
     */
    List<IWCSCallAgentFilter> getWCSCallAgents();

    /**
     * Terminate call agent
     *
     * @param connection
     */
    void terminateWCSCallAgent(Connection connection);

    /**
     * Start call agent call
     *
     * @param call
     */
    void callWCSCallAgent(Call call);

    /**
     * Terminate call agent call
     *
     * @param call
     */
    void hangupWCSCallAgent(Call call);

    /**
     * Start call from SIP to SIP through WCS gateway
     *
     * @param callConnection
     * @throws UrlConflictException
     */
    @Deprecated
    void call(CallConnection callConnection) throws UrlConflictException;

    /**
     * Find active SIP calls by filter
     *
     * @param callFilter
     * @return
     * @throws CallNotFoundException
     */
    List<Call> findCalls(SipCallFilter callFilter) throws CallNotFoundException;

    /**
     * Get active SIP sessions
     *
     * @return
     * @throws CallNotFoundException
     */
    List<Call> getCalls() throws CallNotFoundException;

    /**
     * Get call status
     *
     * @param callId
     * @return
     * @throws CallNotFoundException
     */
    @Deprecated
    String getCallStatus(String callId) throws CallNotFoundException;

    /**
     * Hangup the call by id
     *
     * @param callId
     * @throws CallNotFoundException
     */
    void hangup(String callId) throws CallNotFoundException;

    /**
     * Send DTMF by Call id
     *
     * @param dtmf
     * @throws CallNotFoundException
     */
    void sendDTMF(DTMF dtmf) throws CallNotFoundException;

    /**
     * Play sound to call id or transponder name
     *
     * @param from_id
     * @param filename
     * @param loop
     * @throws CallNotFoundException
     * @throws SoundFileNotFoundException
     */
    void injectSound(String from_id, String filename, boolean loop) throws CallNotFoundException, SoundFileNotFoundException;

    /**
     * Inject media stream from rtsp stream
     *
     * @param transponderName - transponder name
     * @param url             - rtsp url for rtsp stream
     */
    void injectStream(String transponderName, String url) throws Exception;

    /**
     * Stop injecting media stream from rtsp stream
     * @param transponderName
     * @throws StreamNotFoundException
     * @throws CallNotFoundException
     * @throws FormatNotSupportedException
     */
    void terminateInjectStream(String transponderName) throws StreamNotFoundException, CallNotFoundException, FormatNotSupportedException;

    /**
     * Stop playing sound to transponder
     *
     * @param name
     * @throws TransponderNotFoundException
     */
    void stopInjectSound(String name) throws TransponderNotFoundException;

    /**
     * Disconnect client
     *
     * @param clientId
     * @throws ClientNotFoundException
     */
    void disconnect(String clientId, int code, String reason) throws ClientNotFoundException;

    /**
     * Get active stream by name
     *
     * @return Stream
     * @throws StreamNotFoundException
     */
    Stream getStream(String name) throws StreamNotFoundException;

    /**
     * Get all active streams
     */
    List<Stream> getStreams() throws StreamNotFoundException;

    /**
     * Send stream event to client
     * @param streamEvent
     * @throws StreamNotFoundException
     */
    void sendStreamEvent(RestStreamEvent streamEvent) throws StreamNotFoundException;

    /**
     * Find active streams by filter
     *
     * @return
     * @throws StreamNotFoundException
     */
    List<Stream> findStreams(StreamFilter streamFilter) throws StreamNotFoundException;

    /**
     * Find streams by names list
     * @param names
     * @return
     * @throws StreamNotFoundException
     */
    List<Stream> findStreams(List<String> names) throws StreamNotFoundException;

    /**
     * Terminate streams by clients ids
     *
     */
    void terminateStream(List<String> clientIds) throws StreamNotFoundException, StreamTerminatingException;

    /**
     * Get WebRTC stream metrics
     *
     * @param streamName
     * @param clientId
     * @return
     * @throws StreamNotFoundException
     */
    Map<String, Number> getMetrics(String streamName, String clientId) throws StreamNotFoundException;

    /**
     * Start WebRTC metrics record to file
     *
     * @param streamName
     * @param interval
     * @throws StreamNotFoundException
     * @throws IOException
     */
    void startMetricRecord(String streamName, int interval) throws StreamNotFoundException, IOException, DebugException;

    /**
     * Stop WebRTC metrics record to file
     *
     * @param streamName
     * @throws StreamNotFoundException
     * @throws IOException
     */
    void stopMetricRecord(String streamName) throws StreamNotFoundException, IOException;

    /**
     * Stop stream record
     *
     * @param streamName Stream name to stop record
     * @throws StreamNotFoundException
     * @throws RecordException         Record request can't processed
     */
    void stopRecording(String streamName) throws StreamNotFoundException, RecordException;

    /**
     * Start stream record
     *
     * @param streamName Stream name to start record
     * @throws StreamNotFoundException
     */
    void startRecording(String streamName, FileRecordConfig config) throws StreamNotFoundException, RecordException;

    /**
     * Take snapshot of the stream and save it
     * to the server temporary directory.
     *
     * @param streamName Stream for snapshot
     */
    String takeSnapshot(String streamName) throws StreamNotFoundException;

    /**
     * Find snapshot by unique name and remove it from
     * the server temporary directory.
     *
     * @param snapshotId
     * @param keep       Preserve snapshot.
     * @return SnapshotData
     */
    SnapshotData findSnapshot(String snapshotId, boolean keep) throws SnapshotCreateException;

    /**
     * Get active sessions for recording.
     *
     * @return IRecordInfo
     */
    List<IRecordInfo> getRecordingSessions() throws StreamNotFoundException;

    /**
     * Create transponder
     *
     * @param transponderStartup
     * @return
     * @throws RemoteException
     * @throws UrlConflictException
     * @throws TransponderNotFoundException
     * @throws TransponderConflictException
     * @throws SoundFileNotFoundException
     */
    Transponder createTransponder(TransponderStartup transponderStartup) throws RemoteException, UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException;

    /**
     * Get transponder by name
     *
     * @param transponderName
     * @return
     * @throws TransponderNotFoundException
     */
    Transponder getTransponder(String transponderName) throws TransponderNotFoundException;

    /**
     * Get all active transponders
     *
     * @return
     * @throws TransponderNotFoundException
     */
    List<Transponder> getTransponders() throws TransponderNotFoundException;

    /**
     * Find active transponders by filter
     *
     * @return
     * @throws TransponderNotFoundException
     */
    List<Transponder> findTransponders(TransponderFilter transponderFilter) throws TransponderNotFoundException;

    /**
     * Terminate transponder by name
     *
     * @param name
     * @throws TransponderNotFoundException
     */
    void terminateTransponder(String name) throws TransponderNotFoundException;

    /**
     * Mute transponder by name
     *
     * @param name transponder name
     * @throws TransponderNotFoundException
     */
    void mute(String name) throws TransponderNotFoundException;

    /**
     * Unmute transponder by name
     *
     * @param name transponder name
     * @throws TransponderNotFoundException
     */
    void unmute(String name) throws TransponderNotFoundException;

    /**
     * Find rtsp sessions by filter
     *
     * @param filter RtspAgentFilter object
     * @return
     * @throws RtspAgentNotFoundException
     */
    List<RtspAgentFilter> findRtspAgents(RtspAgentFilter filter) throws RtspAgentNotFoundException;

    /**
     * Get all active rtsp sessions
     *
     * @return
     * @throws RtspAgentNotFoundException
     */
    List<RtspAgentFilter> getRtspAgents() throws RtspAgentNotFoundException;

    /**
     * Terminate active rtsp session
     *
     * @param id
     * @throws RtspAgentNotFoundException
     */
    void shutdownRtspAgent(String id) throws RtspAgentNotFoundException;

    /**
     * Startup rtsp session by url
     *
     * @param stream
     * @param uri
     * @throws RtspAgentAlreadyExistsException
     * @throws RtspAgentStartupException
     * @throws StreamConflictException
     */
    void startupRtspAgent(String stream, String uri) throws RtspAgentAlreadyExistsException, RtspAgentStartupException, StreamConflictException;

    /**
     * Pull stream from url
     *
     * @param pullAgentFilter
     * @throws Exception
     */
    void pullStream(AgentFilter pullAgentFilter) throws Exception;

    /**
     * Stop pull agent by remote filter
     *
     * @param agentFilter
     * @throws AgentNotFoundException
     */
    void stopPullAgent(AgentFilter agentFilter) throws AgentNotFoundException;

    /**
     * Push stream to url
     *
     * @param pullAgentFilter
     * @throws UrlConflictException
     * @throws PullAgentStartupException
     * @throws StreamConflictException
     */
    void pushStream(AgentFilter pullAgentFilter) throws UrlConflictException, PullAgentStartupException, StreamConflictException;

    /**
     * Get active pull stream sessions
     *
     * @return
     * @throws AgentNotFoundException
     */
    List<AgentFilter> getPullAgents(PullAgentType pullAgentType) throws AgentNotFoundException;

    /**
     * Add existing stream to existing mixer
     *
     * @param agentFilter
     * @throws AgentNotFoundException
     * @throws StreamNotFoundException
     * @throws MixerConflictException
     */
    void addStreamToMixer(AgentFilter agentFilter) throws AgentNotFoundException, StreamNotFoundException, MixerConflictException;

    /**
     * Set mixer stream constraints
     *
     * @param mixerConstraintsAgentFilter
     * @throws AgentNotFoundException
     * @throws MixerConflictException
     * @throws StreamNotFoundException
     */
    void setMixerStreamConstraints(MixerConstraintsAgentFilter mixerConstraintsAgentFilter) throws AgentNotFoundException, MixerConflictException, StreamNotFoundException;

    /**
     * Remove existing stream from existing mixer
     *
     * @param agentFilter
     * @throws AgentNotFoundException
     * @throws StreamNotFoundException
     */
    void removeStreamFromMixer(AgentFilter agentFilter) throws StreamNotFoundException, AgentNotFoundException;

    /**
     * Get CDN nodes
     *
     * @return CDNNodeInfo
     */
    List<ICDNNodeInfo> getCDNNodes();

    /**
     * Remove CDN node
     *
     * @param nodeId Node id
     */
    void removeCDNNode(String nodeId) throws NodeNotFoundException;

    /**
     * Reset inbound CDN node subscriber connection
     *
     * @param nodeId Node id
     */
    void resetInboundConnection(String nodeId) throws NodeNotFoundException;

    /**
     * Reset outbound CDN node subscriber connection
     *
     * @param nodeId Node id
     * @throws NodeNotFoundException
     */
    void resetOutboundConnection(String nodeId) throws NodeNotFoundException;

    /**
     * Get CDN Streams
     *
     * @return Streams
     */
    Map<String, String> getCDNRoutes();

    /**
     * Get CDN Redundant Transcodings
     *
     * @return Transcodings
     */
    Map<String, String> getCDNRedundantTranscodings();

    /**
     * Get stream routes in CDN
     * @param streamName stream name
     * @return routes
     */
	Map<String, List<String>> getCDNStreamRoutes(String streamName);

    /**
     * Add CDN Acl entries by stream name
     * @param streamName stream name
     * @param entries entries
     * @return added
     * @throws StreamNotFoundException
     */
    boolean addCDNAclEntries(String streamName, Set<String> entries) throws StreamNotFoundException;

    /**
     * Remove CDN Acl entries by stream name
     * @param streamName stream name
     * @param entries
     * @return
     */
    boolean removeCDNAclEntries(String streamName, Set<String> entries);

    /**
     * Remove CDN Acl by stream name
     * @param streamName
     * @return removed
     */
    boolean removeCDNAcl(String streamName);

    /**
     * Get CDN Acl entries
     * @param streamName
     * @return entries
     */
    Set<String> getAclEntries(String streamName);

    /**
     * Get CDN profiles
     * @return profiles
     */
    Map<String, IStreamProfile> getCDNProfiles();

    /**
     * Add CDN profile
     * @param name profile name
     * @param profile profile
     * @throws ProfileAlreadyExistException
     */
    void addCDNProfile(String name, IStreamProfile profile) throws ProfileAlreadyExistException;

    /**
     * Remove CDN profile
     * @param name profile name
     * @throws ProfileDoesNotExistException
     * @throws ProfileInUseException
     */
    void removeCDNProfile(String name) throws ProfileDoesNotExistException, ProfileInUseException;

    /**
     * Modify CDN profile
     * @param name profile name
     * @param content new profile content
     * @throws ProfileDoesNotExistException
     * @throws ProfileInUseException
     */
    void modifyCDNProfile(String name, IStreamProfile content) throws ProfileDoesNotExistException, ProfileInUseException;

    /**
     * Enforce CDN node state
     * @param state node state
     */
    void enforceCDNNodeState(CDNNodeState state);

    /**
     * Get CDN node state
     * @return CDN node state
     */
    CDNNodeState getCDNNodeState();

    /**
     * Get translation quality info
     *
     * @param streamName
     * @param origin CDN origin node
     * @return quality info map
     * @throws AgentNotFoundException
     * @throws URISyntaxException
     */
    Map<String, List<QualityInfo>> getCDNQualityInfo(String streamName, String origin) throws AgentNotFoundException, URISyntaxException;

    /**
     * Enable logging for client
     * @param clientId
     * @param level
     * @throws ClientNotFoundException
     */
    void enableLogging(String clientId, String level) throws ClientNotFoundException;

    /**
     * Disable logging for client
     *
     * @param clientId
     * @throws ClientNotFoundException
     */
    void disableLogging(String clientId) throws ClientNotFoundException;

    /**
     * Get editable settings for node
     * @return
     */
    Set<ISettingModel> getNodeSettings();

    /**
     * Get setting for node by name
     * @param name - setting name
     * @return
     */
    ISettingModel getNodeSetting(String name);

    /**
     * Update node setting
     * @param settingModel
     * @return
     * @throws IOException
     */
    boolean updateNodeSetting(ISettingModel settingModel) throws IOException;

    /**
     * Save updated node settings in file
     * @return saved settings
     * @throws IOException
     */
    Collection<ISettingModel> saveNodeSettings() throws IOException;

    /**
     * Reload node settings from file
     * @return result
     */
    boolean reloadNodeSettings();

    /**
     * Print publish media sessions
     *
     * @return String
     */
    public String printPublishSessions();

    /**
     * Print subscribe media sessions
     *
     * @return String
     */
    public String printSubscribeSessions();

    /**
     * Get client session id for given media session.
     *
     * @param mediaSessionId MediaSession id
     * @return String
     */
    public String getClientIdForMediaSession(String mediaSessionId) throws SessionNotFoundException;

    /**
     * Remove publish media session
     *
     * @param mediaSessionId MediaSession id
     */
    public void removePublishSession(String mediaSessionId);

    /**
     * Remove subscribe media session
     *
     * @param mediaSessionId MediaSession id
     */
    public void removeSubscribeSession(String mediaSessionId);

    /**
     * Stop media session
     *
     * @param mediaSessionId
     * @throws SessionNotFoundException
     */
    void stopMediaSession(String mediaSessionId) throws SessionNotFoundException;

    /**
     * Shrink buffer provider pools
     */
    void shrinkBufferProviderPools();

    /**
     * Add connection to check messages
     * @param clientId
     */
    void connectionDebugAdd(String clientId);

    /**
     * Remove connection from debug list
     * @param clientId
     * @return result
     */
    boolean connectionDebugRemove(String clientId);

    /**
     * Cleanup connection debugger data
     */
    void connectionDebugCleanup();

    /**
     * Get debugged connection list
     * @return debug list
     */
    List<String> getConnectionDebugList();

    /**
     * Each HLS provider is described by a map of string properties, keyed by an outer string.
     */
    Map<String, Map<String, String>> getHLSProviders();

    /**
     * Restart FREP Network
     */
    void restartFREPNetwork();

    /**
     * Get FREP Network State
     * @return
     */
    String getFREPNetworkState();

    /**
     * Get FREP Sessions
     * @return
     */
    List<String> getFREPSessions();

    /**
     * Disconnect FREP session
     * @param name
     * @return
     */
    boolean disconnectFREPSession(String name);

    /**
     * Starts videodumper for specified stream
     * @param streamName
     */
    void startVideoDumper(String streamName) throws StreamNotFoundException;

    /**
     * Stops videodumper for specified stream
     * @param streamName
     * @throws StreamNotFoundException
     */
    void stopVideoDumper(String streamName) throws StreamNotFoundException;

    /**
     * Get room by name
     * @param roomName
     * @return
     */
    RoomApi getRoom(String roomName);
}
