/*
 * Holds the settings one CDN node is built from: the Netty server and client channel factories,
 * its listening address and role, the point-of-entry string, auditor and refresh intervals,
 * timeouts, TLS contexts, group and allowed-IP lists, and transcoding, controller and socket
 * options. The public constructors form a chain: each one calls the next shorter constructor and
 * then assigns only the parameters it adds. Any field a chosen constructor does not take keeps its
 * initializer default. There are no setters, so every field is fixed once construction ends, and
 * the rest of the class is getters.
 */
package com.norvanix.cdn.config;

import java.net.InetSocketAddress;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.jboss.netty.channel.socket.ServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class CDNConfig {
	/**
	 * Both factories are stored exactly as passed, null included; nothing here creates or closes
	 * them.
	 */
	private ServerSocketChannelFactory factory;
	private NioClientSocketChannelFactory clientFactory;
	private final InetSocketAddress address;
	/**
	 * Every public constructor passes a role down to the five-argument constructor, so this EDGE
	 * default is always replaced, even by a null argument.
	 */
	private CDNRole role = CDNRole.EDGE;
	private final String pointOfEntry;
	/**
	 * Every public constructor passes through the fifteen-argument constructor, so the defaults
	 * from here down to routeRefreshInterval, plus resolveNodeIp, are always replaced by caller
	 * values.
	 */
	private int outboundAuditorInterval = 2000;
	private int outboundConnectionTimeout = 6000;
	private int inboundAuditorInterval = 1000;
	private int inboundConnectionUnansweredPing = 3;
	private int nodesAuditorInterval = 1000;
	private int cdnNodesTimeout = -1;
	private int routeRefreshInterval = 60000;
	/**
	 * This default and the four refresh intervals below survive only when the eighteen-argument
	 * constructor is used; the longer constructors set them all.
	 */
	private int stateRefreshInterval = 60000;

	private int versionRefreshInterval = 60000;
	private int aclRefreshInterval = 60000;
	private int groupRefreshInterval = 60000;
	private int roleRefreshInterval = 60000;

	private boolean resolveNodeIp = false;
	private boolean originToOriginRoutePropagation = false;
	private SSLContext clientSslContext;
	private SSLContext serverSslContext;
	/**
	 * Both lists are stored by reference and may be null if the caller passes null.
	 */
	private List<String> groups;
	private List<String> allowedIps;

	/**
	 * Together with the two flags below, this keeps its default only under the eighteen-argument
	 * constructor.
	 */
	private long transcodersForNewConnectionsCacheExpireMillis = 2000;
	private boolean originAllowedToTranscode = false;
	private boolean useGroupForOriginTranscoderRelation = false;

	/**
	 * This default and every field down to outboundReadTimeoutSec are replaced only by the full
	 * thirty-five-argument constructor, so the two shorter public constructors always get these
	 * values.
	 */
	private int controllerRequestTimeout = 5000;
	private int controllerResponseCacheExpire = 10000;
	private boolean strictTranscodingThrowsException = false;
	private String hlsAbrSuffix = "";

	private boolean tcpNoDelay = false;

	/**
	 * Each flag is paired with the seconds value below it; the value is stored even when its flag
	 * is false.
	 */
	private boolean inboundReadTimeout = true;
	private int inboundReadTimeoutSec = 60;
	private boolean outboundReadTimeout = true;
	private int outboundReadTimeoutSec = 60;

	/**
	 * Every constructor chains down to this one, so the final fields address and pointOfEntry are
	 * each assigned exactly once.
	 */
	private CDNConfig(InetSocketAddress address, String pointOfEntry) {
		super();
		this.address = address;
		this.pointOfEntry = pointOfEntry;
	}

	/**
	 * The role assigned here overwrites the EDGE field default.
	 */
	private CDNConfig(ServerSocketChannelFactory factory, NioClientSocketChannelFactory clientFactory,
			InetSocketAddress address, CDNRole role, String pointOfEntry) {
		this(address, pointOfEntry);
		this.factory = factory;
		this.clientFactory = clientFactory;
		this.role = role;
	}

	/**
	 * Fills the fields that all public constructors require; callers that need only these settings
	 * must go through a longer public constructor.
	 */
	private CDNConfig(ServerSocketChannelFactory factory, NioClientSocketChannelFactory clientFactory,
			InetSocketAddress address, CDNRole role, String pointOfEntry, int outboundAuditorInterval,
			int outboundConnectionTimeout, int inboundAuditorInterval, int inboundConnectionUnansweredPing,
			int nodesAuditorInterval, int cdnNodesTimeout, int routeRefreshInterval, boolean resolveNodeIp,
			SSLContext clientSslContext, SSLContext serverSslContext) {
		this(factory, clientFactory, address, role, pointOfEntry);
		this.outboundAuditorInterval = outboundAuditorInterval;
		this.outboundConnectionTimeout = outboundConnectionTimeout;
		this.inboundAuditorInterval = inboundAuditorInterval;
		this.inboundConnectionUnansweredPing = inboundConnectionUnansweredPing;
		this.nodesAuditorInterval = nodesAuditorInterval;
		this.cdnNodesTimeout = cdnNodesTimeout;
		this.routeRefreshInterval = routeRefreshInterval;
		this.resolveNodeIp = resolveNodeIp;
		this.clientSslContext = clientSslContext;
		this.serverSslContext = serverSslContext;
	}

	/**
	 * The shortest public form has eighteen arguments. After it finishes, the state, version, ACL,
	 * group and role refresh intervals, the transcoding fields and the controller and socket
	 * fields all keep their defaults.
	 */
	public CDNConfig(ServerSocketChannelFactory factory, NioClientSocketChannelFactory clientFactory,
			InetSocketAddress address, CDNRole role, String pointOfEntry, int outboundAuditorInterval,
			int outboundConnectionTimeout, int inboundAuditorInterval, int inboundConnectionUnansweredPing,
			int nodesAuditorInterval, int cdnNodesTimeout, int routeRefreshInterval, boolean resolveNodeIp,
			SSLContext clientSslContext, SSLContext serverSslContext, List<String> groups, List<String> allowedIps,
			boolean originToOriginRoutePropagation) {
		this(factory, clientFactory, address, role, pointOfEntry, outboundAuditorInterval, outboundConnectionTimeout,
				inboundAuditorInterval, inboundConnectionUnansweredPing, nodesAuditorInterval, cdnNodesTimeout,
				routeRefreshInterval, resolveNodeIp, clientSslContext, serverSslContext);
		this.groups = groups;
		this.allowedIps = allowedIps;
		this.originToOriginRoutePropagation = originToOriginRoutePropagation;
	}

	/**
	 * Adds eight arguments after originToOriginRoutePropagation. Many adjacent parameters are
	 * ints, so swapping two of them still compiles and silently mixes up the intervals.
	 */
	public CDNConfig(ServerSocketChannelFactory factory, NioClientSocketChannelFactory clientFactory,
			InetSocketAddress address, CDNRole role, String pointOfEntry, int outboundAuditorInterval,
			int outboundConnectionTimeout, int inboundAuditorInterval, int inboundConnectionUnansweredPing,
			int nodesAuditorInterval, int cdnNodesTimeout, int routeRefreshInterval, boolean resolveNodeIp,
			SSLContext clientSslContext, SSLContext serverSslContext, List<String> groups, List<String> allowedIps,
			boolean originToOriginRoutePropagation, long transcodersForNewConnectionsCacheExpireMillis, boolean originAllowedToTranscode, int stateRefreshInterval, boolean useGroupForOriginTranscoderRelation
			, int versionRefreshInterval, int aclRefreshInterval, int groupRefreshInterval, int roleRefreshInterval
	) {
		this(factory, clientFactory, address, role, pointOfEntry, outboundAuditorInterval, outboundConnectionTimeout,
				inboundAuditorInterval, inboundConnectionUnansweredPing, nodesAuditorInterval, cdnNodesTimeout,
				routeRefreshInterval, resolveNodeIp, clientSslContext, serverSslContext, groups, allowedIps,
				originToOriginRoutePropagation);
		this.transcodersForNewConnectionsCacheExpireMillis = transcodersForNewConnectionsCacheExpireMillis;
		this.originAllowedToTranscode = originAllowedToTranscode;
		this.stateRefreshInterval = stateRefreshInterval;
		this.versionRefreshInterval = versionRefreshInterval;
		this.aclRefreshInterval = aclRefreshInterval;
		this.groupRefreshInterval = groupRefreshInterval;
		this.roleRefreshInterval = roleRefreshInterval;
		this.useGroupForOriginTranscoderRelation = useGroupForOriginTranscoderRelation;
	}

	/**
	 * In this form controllerRequestTimeout and controllerResponseCacheExpire come before the four
	 * refresh intervals, which is not the order the twenty-six-argument constructor uses. It
	 * reorders them when delegating, so positional callers must follow this exact sequence.
	 */
	public CDNConfig(
			ServerSocketChannelFactory factory, NioClientSocketChannelFactory clientFactory, InetSocketAddress address,
			CDNRole role, String pointOfEntry, int outboundAuditorInterval, int outboundConnectionTimeout,
			int inboundAuditorInterval, int inboundConnectionUnansweredPing, int nodesAuditorInterval,
			int cdnNodesTimeout, int routeRefreshInterval, boolean resolveNodeIp,
			SSLContext clientSslContext, SSLContext serverSslContext, List<String> groups, List<String> allowedIps,
			boolean originToOriginRoutePropagation, long transcodersForNewConnectionsCacheExpireMillis, boolean originAllowedToTranscode,
			int stateRefreshInterval, boolean useGroupForOriginTranscoderRelation
			, int controllerRequestTimeout,
			int controllerResponseCacheExpire, int versionRefreshInterval, int aclRefreshInterval, int groupRefreshInterval, int roleRefreshInterval
			, boolean strictTranscodingThrowsException, String hlsAbrSuffix
			, boolean tcpNoDelay
			, boolean inboundReadTimeout, int inboundReadTimeoutSec, boolean outboundReadTimeout, int outboundReadTimeoutSec
	) {
		this(factory, clientFactory, address, role, pointOfEntry, outboundAuditorInterval, outboundConnectionTimeout,
				inboundAuditorInterval, inboundConnectionUnansweredPing, nodesAuditorInterval, cdnNodesTimeout,
				routeRefreshInterval, resolveNodeIp, clientSslContext, serverSslContext, groups, allowedIps,
				originToOriginRoutePropagation, transcodersForNewConnectionsCacheExpireMillis, originAllowedToTranscode, stateRefreshInterval, useGroupForOriginTranscoderRelation,
				versionRefreshInterval, aclRefreshInterval, groupRefreshInterval, roleRefreshInterval);
		this.controllerRequestTimeout = controllerRequestTimeout;
		this.controllerResponseCacheExpire = controllerResponseCacheExpire;
		this.strictTranscodingThrowsException = strictTranscodingThrowsException;
		this.hlsAbrSuffix = hlsAbrSuffix;
		this.tcpNoDelay = tcpNoDelay;
		this.inboundReadTimeout = inboundReadTimeout;
		this.inboundReadTimeoutSec = inboundReadTimeoutSec;
		this.outboundReadTimeout = outboundReadTimeout;
		this.outboundReadTimeoutSec = outboundReadTimeoutSec;
	}

	public int getOutboundAuditorInterval() {
		return outboundAuditorInterval;
	}

	public int getOutboundConnectionTimeout() {
		return outboundConnectionTimeout;
	}

	public int getInboundAuditorInterval() {
		return inboundAuditorInterval;
	}

	public int getInboundConnectionUnansweredPing() {
		return inboundConnectionUnansweredPing;
	}

	public ServerSocketChannelFactory getFactory() {
		return factory;
	}

	public NioClientSocketChannelFactory getClientFactory() {
		return clientFactory;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public String getPointOfEntry() {
		return pointOfEntry;
	}

	public CDNRole getRole() {
		return role;
	}

	public int getNodesAuditorInterval() {
		return nodesAuditorInterval;
	}

	public int getRouteRefreshInterval() {
		return routeRefreshInterval;
	}

	public int getStateRefreshInterval() {
		return stateRefreshInterval;
	}

	public int getVersionRefreshInterval() {
		return versionRefreshInterval;
	}

	public int getAclRefreshInterval() {
		return aclRefreshInterval;
	}

	public int getGroupRefreshInterval() {
		return groupRefreshInterval;
	}

	public int getRoleRefreshInterval() {
		return roleRefreshInterval;
	}

	public boolean isResolveNodeIp() {
		return resolveNodeIp;
	}

	public SSLContext getClientSslContext() {
		return clientSslContext;
	}

	public SSLContext getServerSslContext() {
		return serverSslContext;
	}

	public int getCdnNodesTimeout() {
		return cdnNodesTimeout;
	}

	/**
	 * Returns the same list object that was given to the constructor, so any change to it made by
	 * the caller or by the holder is visible to both.
	 */
	public List<String> getGroups() {
		return groups;
	}

	public List<String> getAllowedIps() {
		return allowedIps;
	}

	public boolean isOriginToOriginRoutePropagation() {
		return originToOriginRoutePropagation;
	}

	public long getTranscodersForNewConnectionsCacheExpireMillis() {
		return transcodersForNewConnectionsCacheExpireMillis;
	}

	public boolean isOriginAllowedToTranscode() {
		return originAllowedToTranscode;
	}

	public boolean isUseGroupForOriginTranscoderRelation() {
		return useGroupForOriginTranscoderRelation;
	}

	public int getControllerRequestTimeout() {
		return controllerRequestTimeout;
	}

	public int getControllerResponseCacheExpire() {
		return controllerResponseCacheExpire;
	}

	public boolean isStrictTranscodingThrowsException() {
		return strictTranscodingThrowsException;
	}

	public String getHlsAbrSuffix() {
		return hlsAbrSuffix;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public boolean isInboundReadTimeout() {
		return inboundReadTimeout;
	}

	public int getInboundReadTimeoutSec() {
		return inboundReadTimeoutSec;
	}

	public boolean isOutboundReadTimeout() {
		return outboundReadTimeout;
	}

	public int getOutboundReadTimeoutSec() {
		return outboundReadTimeoutSec;
	}
}
