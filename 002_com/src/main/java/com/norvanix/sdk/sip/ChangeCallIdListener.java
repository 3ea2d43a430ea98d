/*
 * Implements the SIP message listener callback with an empty body, so installing it leaves every
 * message, client and channel untouched.
 */
package com.norvanix.sdk.sip;

import com.norvanix.server.client.IClient;

import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.stack.MessageChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeCallIdListener implements ISipMessageListener {
    private static Logger log = LoggerFactory.getLogger("_" + ChangeCallIdListener.class.getName());

    private final String COLON_SUNSTITUTION = "AbCdEfGh";

    public void processMessage(SIPMessage sipMessage, IClient client, MessageChannel messageChannel) {
    }
}
