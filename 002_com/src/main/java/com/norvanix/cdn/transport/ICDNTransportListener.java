/*
 * Callback for newly created connections reported by the transport.
 */
package com.norvanix.cdn.transport;

public interface ICDNTransportListener {

    void onConnection(IConnection connection);

}
