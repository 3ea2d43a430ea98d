/*
 * Declares the management surface of a media server node as one interface: load-balancer node
 * lists, client connections, SIP calls and sound or stream injection, streams with metrics,
 * recording and snapshots, transponders, RTSP and pull or push agents with mixers, CDN nodes,
 * routes, ACLs and profiles, node settings, media sessions, debug lists and rooms. It extends
 * ILicenseApi, so an implementation must also supply the license activation and check methods.
 * Lookups take plain string keys such as a stream name, call id, SIP address, RTSP URI or node
 * name. Failed lookups are reported through checked exceptions declared per method, not through
 * return codes.
 */
package com.norvanix.server.commons.api;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.ProfileInUseException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.media.ice.stats.StreamInfo;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.IRecordInfo;
import com.norvanix.sfu.room.Room;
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

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An implementing class must provide every method below plus the five inherited from ILicenseApi;
 * a method added here breaks each existing implementation that lacks it.
 */
public interface INodeApi extends ILicenseApi {

    /**
     * Nodes are added and updated as whole LBNode objects but removed by a String ip, so that ip
     * is the key callers use to pick a node out.
     */
    List<LBNode> getNodes();
	
	void addNode(LBNode node);
	
	void updateNode(LBNode node);

	void removeNode(String ip);
	
	/**
	 * Declares the broad Exception type, so callers have to catch or rethrow any checked
	 * exception, not one specific failure.
	 */
	void saveNodes() throws Exception;
	
    /**
     * Returns a boxed Boolean, as stopLoadBalancing and isAlive do; assigning a null result to a
     * primitive boolean would throw NullPointerException on unboxing.
     */
    Boolean startLoadBalancing();
    
    Boolean stopLoadBalancing();
    
    Map<String,String> getLoadBalancingStatus();

	Boolean isAlive();

	INodeStatus getServerStatus();

	void sendData(Data data) throws ClientNotFoundException;

	/**
	 * Even the unfiltered listing declares ConnectionNotFoundException, so callers must handle
	 * that checked exception as well as any empty list.
	 */
	List<Connection> getConnections() throws ConnectionNotFoundException;
	
    List<Connection> findConnections(ConnectionFilter filter) throws ConnectionNotFoundException;

    /**
     * Takes the level as a free String and declares no exception, unlike the other per-connection
     * methods, so an unknown connection id cannot be reported through a checked exception here.
     */
    void setLogLevelForConnection(String connectionId, String level);
    
    /**
     * The parameter is named sessionId although the method sits with the connection operations and
     * declares ConnectionNotFoundException.
     */
    void terminateConnection(String sessionId) throws ConnectionNotFoundException;

	/**
	 * Three distinct checked failures are declared: a URL conflict, a stream conflict and a
	 * general startup failure, and callers can tell them apart by catching each type.
	 */
	void createCall(CallStartup params) throws UrlConflictException, StreamConflictException, CallStartupException;

	void createWCSCallAgent(Connection connection) throws UrlConflictException;

	List<IWCSCallAgentFilter> getWCSCallAgents();

	/**
	 * The argument is a whole Connection even though its parameter is named clientId.
	 */
	void terminateWCSCallAgent(Connection clientId);

	void callWCSCallAgent(Call call);

	void hangupWCSCallAgent(Call call);

	@Deprecated
	void call(CallConnection params) throws UrlConflictException;

	List<Call> findCalls(SipCallFilter filter) throws CallNotFoundException;
	
	List<Call> getCalls() throws CallNotFoundException ;

	@Deprecated
	String getCallStatus(String callId) throws CallNotFoundException;

	void hangup(String callId) throws CallNotFoundException;

	void sendDTMF(DTMF dtmf) throws CallNotFoundException;
	
	/**
	 * The boolean recordOutput is passed through with the sound file; a missing call and a missing
	 * sound file are reported as separate exception types.
	 */
	void injectSound(String callURI, String mediaFile, boolean recordOutput) throws CallNotFoundException, SoundFileNotFoundException;

	/**
	 * Declares plain Exception, unlike terminateInjectStream, which lists stream, call and format
	 * failures separately.
	 */
	void injectStream(String streamName, String mediaUrl) throws Exception;

	void terminateInjectStream(String streamName) throws StreamNotFoundException, CallNotFoundException, FormatNotSupportedException;

	/**
	 * Keyed by a call URI like injectSound, yet the declared failure is
	 * TransponderNotFoundException, not CallNotFoundException.
	 */
	void stopInjectSound(String callURI) throws TransponderNotFoundException;
    
    /**
     * Takes an int code and a reason string along with the client id; an unknown client surfaces
     * as ClientNotFoundException.
     */
    void disconnect(String clientId, int code, String reason) throws ClientNotFoundException;

    Stream getStream(String streamName) throws StreamNotFoundException;

    List<Stream> getStreams() throws StreamNotFoundException;

    void sendStreamEvent(RestStreamEvent event) throws StreamNotFoundException;

    List<Stream> findStreams(StreamFilter filter) throws StreamNotFoundException;

    /**
     * Overloads findStreams(StreamFilter); a call written findStreams(null) does not compile
     * because neither reference parameter type is more specific, so a null argument needs a cast.
     */
    List<Stream> findStreams(List<String> streamNames) throws StreamNotFoundException;
    
	/**
	 * Accepts a list of names despite the singular parameter name, and separates a missing stream
	 * from a failure while terminating.
	 */
	void terminateStream(List<String> streamName) throws StreamNotFoundException, StreamTerminatingException;
	
    /**
     * Values come back as Number, so callers choose intValue, longValue or doubleValue per metric;
     * the type string is passed through unchecked by this signature.
     */
    Map<String, Number> getMetrics(String streamName, String type) throws StreamNotFoundException;

    /**
     * The interval is an int in milliseconds, and IOException and DebugException are declared
     * besides a missing stream.
     */
    void startMetricRecord(String streamName, int msec) throws StreamNotFoundException, IOException, DebugException;

    void stopMetricRecord(String streamName) throws StreamNotFoundException, IOException;

    /**
     * Stop stream recording by name
     *
     * @param streamName stream name
     */
    void stopRecording(String streamName) throws StreamNotFoundException, RecordException;

    /**
     * Start writing stream to a file using params
     *
     * @param streamName stream to record
     * @param params record params
     */
    void startRecording(String streamName, FileRecordConfig params) throws StreamNotFoundException, RecordException;

    /**
     * Take snapshot of the stream.
     *
     * @param streamName stream name.
     */
    String takeSnapshot(String streamName) throws StreamNotFoundException;

    /**
     * Fetch snapshot image.
     *
     * @param streamName stream name
     * @param force recreate snapshot always
     */
    SnapshotData findSnapshot(String streamName, boolean force) throws SnapshotCreateException;

    /**
     * Gets information about running recording sessions
     *
     * @return list of running record sessions
     */
    List<IRecordInfo> getRecordingSessions() throws StreamNotFoundException;

	/**
	 * This is the only method in the interface that declares java.rmi.RemoteException, besides
	 * four domain failures including a missing sound file.
	 */
	Transponder createTransponder(TransponderStartup startup) throws RemoteException, UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException;

	/**
	 * Transponders are keyed by SIP address, and the same key is used by terminateTransponder,
	 * mute and unmute.
	 */
	Transponder getTransponder(String sipAddress) throws TransponderNotFoundException;

    List<Transponder> getTransponders() throws TransponderNotFoundException;

    List<Transponder> findTransponders(TransponderFilter filter) throws TransponderNotFoundException;

    void terminateTransponder(String sipAddress) throws TransponderNotFoundException;

    void mute(String sipAddress) throws TransponderNotFoundException;

    void unmute(String sipAddress) throws TransponderNotFoundException;

	/**
	 * The filter type doubles as the result element type, so the records returned have the same
	 * shape as the query passed in.
	 */
	List<RtspAgentFilter> findRtspAgents(RtspAgentFilter rtspAgentFilter) throws RtspAgentNotFoundException;
	
	List<RtspAgentFilter> getRtspAgents() throws RtspAgentNotFoundException;

	void shutdownRtspAgent(String rtspUri) throws RtspAgentNotFoundException;

	/**
	 * Startup is keyed by rtspUri plus a media resource, while shutdownRtspAgent takes only the
	 * rtspUri, so that URI identifies a running agent.
	 */
	void startupRtspAgent(String rtspUri, String mediaResource) throws RtspAgentAlreadyExistsException, RtspAgentStartupException, StreamConflictException;

	/**
	 * AgentFilter carries the parameters for both pulling and pushing; pull declares plain
	 * Exception, while push names its three failures.
	 */
	void pullStream(AgentFilter streamPullParams) throws Exception ;

	void stopPullAgent(AgentFilter agentFilter) throws AgentNotFoundException ;

	void pushStream(AgentFilter streamPushParams) throws UrlConflictException, PullAgentStartupException, StreamConflictException ;

	/**
	 * Listing is narrowed by a PullAgentType and returns the same AgentFilter records used to
	 * start agents.
	 */
	List<AgentFilter> getPullAgents(PullAgentType type) throws AgentNotFoundException ;

	/**
	 * The mixer methods share the agent and stream failure types; adding and constraining can also
	 * raise MixerConflictException, while removal cannot.
	 */
	void addStreamToMixer(AgentFilter params) throws AgentNotFoundException, StreamNotFoundException, MixerConflictException;

	void setMixerStreamConstraints(MixerConstraintsAgentFilter params) throws AgentNotFoundException, MixerConflictException, StreamNotFoundException;

	void removeStreamFromMixer(AgentFilter params) throws StreamNotFoundException, AgentNotFoundException;

    List<ICDNNodeInfo> getCDNNodes();

    /**
     * CDN nodes are addressed by node name, and removal and both connection resets fail with
     * NodeNotFoundException for an unknown name.
     */
    void removeCDNNode(String nodeName) throws NodeNotFoundException;

    void resetInboundConnection(String nodeName) throws NodeNotFoundException;

    void resetOutboundConnection(String nodeName) throws NodeNotFoundException;

    Map<String, String> getCDNRoutes();

    Map<String, String> getCDNRedundantTranscodings();

    Map<String, List<String>> getCDNStreamRoutes(String key);

    /**
     * Adding ACL entries declares StreamNotFoundException, while removeCDNAclEntries and
     * removeCDNAcl declare none and report only through their boolean result.
     */
    boolean addCDNAclEntries(String stream, Set<String> entries) throws StreamNotFoundException;

    boolean removeCDNAclEntries(String stream, Set<String> entries);

    boolean removeCDNAcl(String stream);

    Set<String> getAclEntries(String stream);

    Map<String, IStreamProfile> getCDNProfiles();
    
    /**
     * Profile names are unique: adding an existing name fails, and removing or modifying needs an
     * existing profile that is not in use.
     */
    void addCDNProfile(String name, IStreamProfile profile) throws ProfileAlreadyExistException;

    void removeCDNProfile(String name) throws ProfileDoesNotExistException, ProfileInUseException;

    void modifyCDNProfile(String name, IStreamProfile profile) throws ProfileDoesNotExistException, ProfileInUseException;

    /**
     * Pairs with getCDNNodeState, which reads back the state object this method sets.
     */
    void enforceCDNNodeState(CDNNodeState state);

    CDNNodeState getCDNNodeState();

    /**
     * Besides a missing agent it declares URISyntaxException, so a malformed URI value can fail
     * the call.
     */
    Map<String, List<StreamInfo>> getCDNQualityInfo(String streamName, String state) throws AgentNotFoundException, URISyntaxException;

    /**
     * Enable logging for client
     * 
     * @param clientId client id
     * @throws ClientNotFoundException cannot enable logging for client
     */
    public void enableLogging(String clientId, String logId) throws ClientNotFoundException;
    
    /** disable logging for client
     * 
     * @param clientId client id
     * @throws ClientNotFoundException cannot disable logging for client
     */
    public void disableLogging(String clientId) throws ClientNotFoundException;

    /**
     * Get server settings definitions
     *
     * @return ISettingModel set with setting schema and category
     */
    Set<ISettingModel> getNodeSettings();

    /**
     * Get setting.
     *
     * @return ISettingModel with setting schema or null if setting not found
     */
    ISettingModel getNodeSetting(String name);

    /**
     * Modify single server setting.
     *
     * @param setting setting with new value
     *
     * @return true - setting was modified, false - setting cannot be modified
     */
    boolean updateNodeSetting(ISettingModel setting) throws IOException;

    /**
     * Save all server settings.
     */
    Collection<ISettingModel> saveNodeSettings() throws IOException;

    /**
     * Reload all server settings.
     *
     * @return true - settings was reloaded, false - settings cannot be reloaded
     */
    boolean reloadNodeSettings();

    /**
     * The media session methods take free strings; only getClientIdForMediaSession and
     * stopMediaSession declare SessionNotFoundException, and the two removal methods declare
     * nothing.
     */
    String printPublishSessions();

    String printSubscribeSessions();

    String getClientIdForMediaSession(String data) throws SessionNotFoundException;

    void removePublishSession(String data);

    void removeSubscribeSession(String data);

    void stopMediaSession(String data) throws SessionNotFoundException;

    void shrinkBufferProviderPools();

    /**
     * Adding returns nothing, while connectionDebugRemove returns a boolean;
     * connectionDebugCleanup and getConnectionDebugList act on the same collection of connection
     * ids.
     */
    void connectionDebugAdd(String connectionId);

    boolean connectionDebugRemove(String connectionId);

    void connectionDebugCleanup();

    List<String> getConnectionDebugList();

    /**
     * Returns a nested map of string properties keyed by an outer string key.
     */
    Map<String,Map<String,String>> getHLSProviders();

    void restartFREPNetwork();

    String getFREPNetworkState();

    List<String> getFREPSessions();

    /**
     * Reports the outcome of dropping one FREP session through a boolean rather than an exception.
     */
    boolean disconnectFREPSession(String sessionId);

    /**
     * Start dumping video
     * 
     * @param stream stream name
     * @throws StreamNotFoundException stream not found
     */
	void startVideoDumper(String stream) throws StreamNotFoundException;

    /**
     * Stop dumping video
     * 
     * @param stream stream name
     * @throws StreamNotFoundException stream not found
     */
	void stopVideoDumper(String stream) throws StreamNotFoundException;
	
	/**
	 * Returns an SFU Room by id and declares no exception, so an unknown id cannot be signalled
	 * through a checked exception here.
	 */
	Room getRoom(String id);
}
