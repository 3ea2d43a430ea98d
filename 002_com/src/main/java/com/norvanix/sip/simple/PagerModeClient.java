/*
 * Sends and receives SIP MESSAGE requests for one SipUserAgent. sendMessage stores each outgoing
 * InstantMessage in a concurrent map under its id before PagerModeClientInstance sends it.
 * processResponse and processTimeout later find that message through the part of the Call-ID
 * before "@", set it to ACCEPTED or FAILED and pass it to the client's callback handler. Incoming
 * requests go through extractSimpleMessage and MessageConverter into an InstantMessage, which the
 * handler receives together with a NotifyMessageCallbackImpl that answers through sendResponse. A
 * request that cannot be converted gets 400 at once, and close drops pending messages without
 * reporting them.
 */
package com.norvanix.sip.simple;

import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.notify_message_callback.NotifyMessageCallbackImpl;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.InstantMessageState;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.error.ConfigException;
import com.norvanix.sip.call.error.TransportException;
import com.norvanix.sip.simple.error.MessageConversionException;

import gov.nist.javax.sip.header.SIPHeader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.ResponseEvent;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SIP MESSAGE (pager mode) for one user agent: sends instant messages, hands received ones to the
 * client's callback handler (which answers them through NotifyMessageCallbackImpl) and reports the
 * outcome of sent ones (ACCEPTED on a 2xx answer, FAILED on an error answer or a timeout).
 */
public class PagerModeClient {

    /**
     * Shared by all clients; used here only to record received messages that fail conversion.
     */
    private static Logger log = LoggerFactory.getLogger("PagerModeClient");

    private final SipUserAgent sipUserAgent;
    private final PagerModeClientInstance instance;
    private final MessageConverter messageConverter;
    /**
     * Sent messages waiting for their answer, by message id (the user part of the Call-ID).
     */
    private final Map<String, InstantMessage> pending = new ConcurrentHashMap<String, InstantMessage>();

    /**
     * The instance is created last and receives this client, so the user agent and converter
     * fields are already set when it gets the reference.
     */
    public PagerModeClient(SipUserAgent sipUserAgent) {
        this.sipUserAgent = sipUserAgent;
        this.messageConverter = new MessageConverter(sipUserAgent);
        this.instance = new PagerModeClientInstance(this);
    }

    public SipUserAgent getSipUserAgent() {
        return sipUserAgent;
    }

    public MessageConverter getMessageConverter() {
        return messageConverter;
    }

    /**
     * CSeq numbers are drawn from the user agent rather than kept in this client.
     */
    public long getNextCSeqValue() {
        return sipUserAgent.getNextCSeqValue();
    }

    public void sendMessage(InstantMessage instantMessage) {
        // A message without an id gets a random UUID, which becomes its key in the pending map.
        if (instantMessage.getId() == null) {
            instantMessage.setId(UUID.randomUUID().toString());
        }
        // Registered before sending, so a quick final response or timeout already finds the
        // message; sending again with the same id replaces the earlier entry.
        pending.put(instantMessage.getId(), instantMessage);
        instance.sendInstantMessage(instantMessage);
    }

    /**
     * The addresses of the From and To headers (URI without angle brackets), the Message-Type
     * header, the full Content-Type value (with its parameters) and the body as UTF-8 text.
     */
    public SimpleMessage extractSimpleMessage(Request request) throws UnsupportedEncodingException {
        SimpleMessage message = new SimpleMessage();
        message.setFrom(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI().toString());
        message.setTo(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI().toString());
        message.setMessageType(headerValue(request, "Message-Type"));
        message.setContentType(headerValue(request, "Content-Type"));
        byte[] content = request.getRawContent();
        // A request without a body gives an empty string, not null; the bytes are decoded as UTF-8
        // whatever charset the Content-Type names.
        message.setBody(content == null ? "" : new String(content, "UTF-8"));
        return message;
    }

    private static String headerValue(Message message, String name) {
        Header header = message.getHeader(name);
        // The cast to the stack's SIPHeader gives the value without the header name; a missing
        // header yields null.
        return header == null ? null : ((SIPHeader) header).getHeaderValue().trim();
    }

    public void processRequest(RequestEvent requestEvent) throws ConfigException {
        Request request = requestEvent.getRequest();
        InstantMessage instantMessage;
        try {
            // A bad encoding and a conversion failure both end in 400 Bad Request with no
            // callback; if sending that 400 fails, the ConfigException from sendResponse
            // propagates.
            instantMessage = messageConverter.convertToInstantMessage(extractSimpleMessage(request));
        } catch (UnsupportedEncodingException | MessageConversionException e) {
            log.error("Can not convert received message", e);
            sendResponse(requestEvent, Response.BAD_REQUEST);
            return;
        }
        // The converter may already set a state; the message is marked RECEIVED only when it sets
        // none.
        if (instantMessage.getState() == null) {
            instantMessage.setState(InstantMessageState.RECEIVED);
        }
        // The callback keeps the request event so the handler can answer later; on this path the
        // method itself sends no response.
        NotifyMessageCallbackImpl callback = new NotifyMessageCallbackImpl(this, requestEvent, instantMessage);
        sipUserAgent.getWCSClient().getCallbackHandler().notifyMessage(instantMessage, new SipMessageObject(request), callback);
    }

    public void sendResponse(RequestEvent requestEvent, int statusCode) throws ConfigException {
        try {
            ServerTransaction transaction = requestEvent.getServerTransaction();
            // When the stack delivers the request without a server transaction, one is created
            // from the request so the response can still be sent.
            if (transaction == null) {
                transaction = sipUserAgent.getSipProvider().getNewServerTransaction(requestEvent.getRequest());
            }
            Response response = sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(statusCode, requestEvent.getRequest());
            transaction.sendResponse(response);
        } catch (Exception e) {
            // Any failure, including creating the transaction, is reported as a ConfigException
            // that carries the status code.
            throw new ConfigException("Can not send " + statusCode + " response on MESSAGE", e);
        }
    }

    public void processResponse(ResponseEvent responseEvent) throws TransportException {
        Response response = responseEvent.getResponse();
        // Provisional 1xx answers leave the message pending; only a final answer settles it.
        if (response.getStatusCode() < 200) {
            return;
        }
        // Removing settles a message once: a repeated final response, or one whose Call-ID matches
        // no sent message, finds nothing and is ignored.
        InstantMessage message = pending.remove(messageId(response));
        if (message == null) {
            return;
        }
        int status = response.getStatusCode();
        // Example: 200 or 202 gives ACCEPTED; 404, 486 or any 3xx gives FAILED.
        if (status >= 200 && status < 300) {
            message.setState(InstantMessageState.ACCEPTED);
        } else {
            message.setState(InstantMessageState.FAILED);
        }
        // No callback is passed because a response needs no answer; the handler sees the response
        // itself through the SipMessageObject.
        sipUserAgent.getWCSClient().getCallbackHandler().notifyMessage(message, new SipMessageObject(response), null);
    }

    public void processTimeout(TimeoutEvent timeoutEvent) {
        // Only client transaction timeouts can belong to sent messages; a server transaction
        // timeout is ignored.
        if (timeoutEvent.getClientTransaction() == null) {
            return;
        }
        Request request = timeoutEvent.getClientTransaction().getRequest();
        // The id comes from the Call-ID of the original request, because a timeout has no response
        // to read it from.
        InstantMessage message = pending.remove(messageId(request));
        if (message != null) {
            message.setState(InstantMessageState.FAILED);
            sipUserAgent.getWCSClient().getCallbackHandler().notifyMessage(message, new SipMessageObject(request), null);
        }
    }

    /**
     * The event is not inspected; the instance is only told that a transaction ended.
     */
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
        instance.transactionTerminated();
    }

    /**
     * The Call-ID of a sent MESSAGE is the message id, "@" and the local address.
     */
    private static String messageId(Message message) {
        String callId = ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
        // Example: Call-ID "abc-123@host" gives "abc-123"; a Call-ID without "@" is used whole.
        int at = callId.indexOf('@');
        return at < 0 ? callId : callId.substring(0, at);
    }

    public void close() throws IOException {
        // Pending messages are dropped first, so a response that still arrives afterwards finds
        // nothing and is never reported.
        pending.clear();
        instance.close();
    }
}
