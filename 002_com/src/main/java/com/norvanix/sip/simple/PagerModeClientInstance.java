/*
 * Sends SIMPLE pager-mode MESSAGE requests on behalf of one PagerModeClient, whose user agent
 * supplies headers, factory, provider and callback handler. sendInstantMessage converts an
 * InstantMessage with the client's converter and hands it to sendMessageInternal. That method
 * builds and sends the request in a new client transaction. The outcome reaches the callback
 * handler as a SENT or FAILED message. close and transactionTerminated only log.
 */
package com.norvanix.sip.simple;

import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.request_params.MessageParams;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.InstantMessageState;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sip.auth.SipBaseException;

import gov.nist.javax.sip.header.CallID;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.sip.ClientTransaction;
import javax.sip.SipException;
import javax.sip.TransactionUnavailableException;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagerModeClientInstance {

    private static Logger LOG = LoggerFactory.getLogger("PagerModeClientInstance");
    private PagerModeClient pagerModeClient;

    public PagerModeClientInstance(PagerModeClient pagerModeClient) {
        this.pagerModeClient = pagerModeClient;
    }

    /**
     * The Call-ID is the body id, "@", then the IP from SoftphoneFactory.getIpForCallId; id "abc"
     * gives "abc@" plus that IP, so reusing an id reuses the Call-ID.
     */
    private CallID createCallId(String bodyId) throws ParseException {
        CallID callId = new CallID();
        callId.setCallId(bodyId + "@" + SoftphoneFactory.getIpForCallId());
        return callId;
    }

    /**
     * Every step's failure is wrapped in SipBaseException with a step-specific message, except a
     * ParseException from createCallId, which propagates as is.
     */
    public Message sendMessageInternal(SimpleMessage simpleMessage) throws SipBaseException, ParseException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Send message internal: " + simpleMessage);
        }
        ViaHeader localVia;
        try {
            localVia = pagerModeClient
                    .getSipUserAgent()
                    .newViaHeader();
        } catch (Exception t) {
            throw new SipBaseException("Can not create via header", t);
        }
        // The Via list holds only this agent's own Via header.
        List viaHeaders = new ArrayList();
        viaHeaders.add(localVia);

        CallID callId = createCallId(simpleMessage.id);

        Request request;
        try {
            MessageParams messageParams = new MessageParams();
            messageParams.setSimpleMessage(simpleMessage);
            messageParams.setVia(viaHeaders);
            messageParams.setCallIdHeader(callId);
            // Each request takes a fresh CSeq value from the shared client.
            messageParams.setCseq(pagerModeClient.getNextCSeqValue());
            messageParams.setUserAgentHeader(pagerModeClient
                    .getSipUserAgent()
                    .getUserAgentHeader());
            request = pagerModeClient
                    .getSipUserAgent()
                    .getSipFactoryHelper()
                    .createMessageRequest(messageParams);
            // the agent's Contact lets the dispatcher hand the answer back to this agent's pager
            request.setHeader(pagerModeClient.getSipUserAgent().getContactHeader());
        } catch (Exception t) {
            throw new SipBaseException("Can not create message request", t);
        }
        ClientTransaction clientTransaction;
        try {
            // The transaction must exist before sending, since sendRequest is called on it rather
            // than on the provider.
            clientTransaction = pagerModeClient
                    .getSipUserAgent()
                    .getSipProvider()
                    .getNewClientTransaction(request);
        } catch (TransactionUnavailableException t) {
            throw new SipBaseException("Can not create server transaction", t);
        }
        try {
            clientTransaction.sendRequest();
        } catch (SipException t) {
            throw new SipBaseException("Can not send message request", t);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("sendInstantMessage " + request.getMethod() + request.toString());
        }
        // Returns once sendRequest returns, handing back the request itself, not any response.
        return request;
    }

    /**
     * A failure is logged and reported to the callback handler as a FAILED message, as a failure
     * response is; the sent notification runs only on success.
     */
    public void sendInstantMessage(InstantMessage instantMessage) {
        try {
            // Converter failures fall into the same catch, so they too are reported as FAILED.
            final SimpleMessage simpleMessage = pagerModeClient.getMessageConverter().toSimpleMessage(instantMessage);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Prepared SIMPLE message: " + simpleMessage + " this: " + this);
            }
            final Message innerMessage = sendMessageInternal(simpleMessage);
            // SipMessageObject wraps the sent request for the callback.
            notifyMessageSent(instantMessage, new SipMessageObject(innerMessage));
        } catch (Exception e) {
            LOG.error("Can not send message", e);
            instantMessage.setState(InstantMessageState.FAILED);
            // On failure the callback gets an empty SipMessageObject, since no request may exist.
            pagerModeClient.getSipUserAgent().getWCSClient().getCallbackHandler().notifyMessage(instantMessage, new SipMessageObject(), null);
        }
    }

    /**
     * Marks SENT as soon as the request is handed to its transaction, before any response arrives.
     */
    public void notifyMessageSent(InstantMessage instantMessage, SipMessageObject message) {
        LOG.info("notifyMessageSent instantMessage: " + instantMessage + " this: " + this);
        instantMessage.setState(InstantMessageState.SENT);
        pagerModeClient.getSipUserAgent().getWCSClient().getCallbackHandler().notifyMessage(instantMessage, message, null);
    }

    /**
     * Only logs; nothing is released here.
     */
    public void close() throws IOException {
        LOG.info("Close InstantMessageSupport: this: " + this);
    }

    /**
     * Synchronized, but the body only logs.
     */
    public synchronized void transactionTerminated() {
        LOG.info("transactionTerminated this: " + this);
    }

    @Override
    public String toString() {
        return "PagerModeClientInstance{" +
                "pagerModeClient=" + pagerModeClient +
                '}';
    }
}
