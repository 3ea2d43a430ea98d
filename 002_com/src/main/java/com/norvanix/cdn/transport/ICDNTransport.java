/*
 * Contract for the CDN transport: connection lookup or creation by remote address, removal,
 * listener registration and one-time start.
 */
package com.norvanix.cdn.transport;

import com.norvanix.cdn.config.CDNConfig;

public interface ICDNTransport {

    IConnection getOrCreateConnection(String remoteCdnIp) throws Exception;

    void removeConnection(String remoteCdnIp);

    void addListener(ICDNTransportListener listener);

    void removeListener(ICDNTransportListener listener);

    void init(CDNConfig cfg);
}
