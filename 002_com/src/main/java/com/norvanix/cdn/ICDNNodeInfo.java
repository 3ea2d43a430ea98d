/*
 * Read-only view of one CDN node's identity, role, states, version, group and connection status.
 */
package com.norvanix.cdn;

import com.norvanix.cdn.transport.IConnectionStats;

public interface ICDNNodeInfo {
    String getId();

    String getRole();

    String getGlobalState();

    String getProcessingState();

    String getVersion();

    String getGroup();

    Boolean isInboundConnected();

    Boolean isOutboundConnected();

    IConnectionStats getConnectionStats();
}
