/*
 * One logical link to a remote CDN node that sends messages, reports whether it is connected,
 * exposes and resets each underlying link, and provides stats once a Context is set.
 */
package com.norvanix.cdn.transport;

import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.message.Context;
import com.norvanix.cdn.transport.inbound.client.CDNClient;
import com.norvanix.server.ws.client.Session;

public interface IConnection {

    void send(CDNMessage cdnMessage);

    boolean isConnected();

    String getId();

    CDNClient getInbound();

    Session getOutbound();

    void addListener(IConnectionListener listener);

    void removeListener(IConnectionListener listener);

    void setContext(Context ctx);

    IConnectionStats getStats();

    void resetInbound();

    void resetOutbound();

    boolean isInboundConnected();

    boolean isOutboundConnected();

}
