/*
 * Callbacks for clients being added to and removed from CDNClients.
 */
package com.norvanix.cdn.transport.inbound.client;

public interface ICDNClientsListener {

    void onConnection(CDNClient client);


    void onDisconnection(CDNClient client);

}
