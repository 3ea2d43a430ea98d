/*
 * Stamps each outgoing-path SIP request with a Client-IP header that carries the IP address of the
 * client it belongs to.
 */
package com.norvanix.sdk.sip;

import com.norvanix.server.client.IClient;

import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.stack.MessageChannel;

import javax.sip.header.Header;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets header Client-IP with client's IP address
 */
public class DefaultSipMessageListener implements ISipMessageListener {
    private static Logger log = LoggerFactory.getLogger("_" + DefaultSipMessageListener.class.getName());
    public void processMessage(SIPMessage sipMessage, IClient client, MessageChannel messageChannel) {
        // Only requests that have a client with a known IP are changed; responses pass through as
        // they are.
        if(!(sipMessage instanceof SIPRequest) || client == null || client.getClientIp() == null){
            return;
        }

        try{
            String headerName = "Client-IP";
            String headerValue = client.getClientIp();
            Header header = sipMessage.getHeader(headerName);
            // An existing Client-IP header is replaced, so the message carries exactly one.
            if (header != null) sipMessage.removeHeader(headerName);
            // The stack parses the name:value string into a header; any failure is caught below
            // and only logged.
            sipMessage.addHeader(headerName + ":" + headerValue);
        }catch (Exception e){
            log.error("Error while processing message:\n"+sipMessage+" client: "+client, e);
        }
    }
}
