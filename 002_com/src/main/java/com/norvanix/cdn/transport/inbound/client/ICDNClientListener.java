/*
 * Callback for each non-PONG message a CDNClient receives.
 */
package com.norvanix.cdn.transport.inbound.client;

import com.norvanix.cdn.message.CDNMessage;

public interface ICDNClientListener {

    void onMessage(CDNMessage message);

}
