package com.norvanix.sdk.sip;

import com.norvanix.server.client.IClient;

import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.stack.MessageChannel;

/**
 * Called for each SIP message. The two-argument form defaults to doing nothing, so implementations
 * need only the three-argument form.
 */
public interface ISipMessageListener {
    /**
     * @param messageChannel inbound message channel
     */
    void processMessage(SIPMessage sipMessage, IClient client, MessageChannel messageChannel);

    /**
     * Calls if it's known that message is sending or message channel info is not enough
     * @param sipMessage
     * @param client
     */
    default void processMessage(SIPMessage sipMessage, IClient client) {}
}
