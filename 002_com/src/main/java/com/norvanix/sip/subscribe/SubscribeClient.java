/*
 * Runs the client side of SIP event subscriptions for one user agent, keeping at most one
 * Subscription per event type in subscriptionMap. subscribe sends an out-of-dialog SUBSCRIBE for
 * an event not yet in the map and an in-dialog one on the stored dialog otherwise. processResponse
 * and processRequest read the responses and NOTIFY requests handed to them, create, update or
 * terminate the map entry, and report the result to the client's callback handler. A terminated
 * NOTIFY can lead to an immediate or delayed resubscribe through subscribe, and a 200 with
 * non-zero expires schedules a refresh on the Subscription's own timer.
 */
package com.norvanix.sip.subscribe;

import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.auth.SipBaseException;
import com.norvanix.sip.call.error.ConfigException;
import com.norvanix.sip.call.error.TransportException;
import com.norvanix.sip.registration.Contact;
import com.norvanix.sip.registration.Registration;
import com.norvanix.sip.registration.RegistrationParser;

import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.header.Event;
import gov.nist.javax.sip.header.RetryAfter;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.header.CallIdHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeClient {
    private static Logger log = LoggerFactory.getLogger("SubscribeClient");
    private SipUserAgent userAgent;

    /**
     * Keyed by event type; entries come from createNewSubscriptionIfNotExists and leave only
     * through terminate, and terminatedAll reports when it is empty.
     */
    private ConcurrentHashMap<String, Subscription> subscriptionMap = new ConcurrentHashMap<String, Subscription>();

    public SubscribeClient(SipUserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public Map<String, Subscription> getSubscriptionMap() {
        return subscriptionMap;
    }

    /**
     * Replaces the map wholesale, so subscriptions in the previous map are no longer seen by this
     * client.
     */
    public void setSubscriptionMap(ConcurrentHashMap<String, Subscription> subscriptionMap) {
        this.subscriptionMap = subscriptionMap;
    }

    /**
     * The event type alone picks the path: a stored event has a dialog, so refreshes and expires-0
     * unsubscribes for it go in-dialog.
     */
    public void subscribe(SubscribeParams params) throws SubscribeException {
        log.info("subscribe: " + params);

        Subscription subscription = subscriptionMap.get(params.getEvent());
        if (subscription == null) {
            sendOutOfDialogSubscribe(params);
        } else {
            sendInDialogSubscribe(params, subscription.getDialog());
        }
    }

    private void sendOutOfDialogSubscribe(SubscribeParams subscribeParameters) throws SubscribeException {
        log.info("sendSubscribeRequestOutOfDialog: " + subscribeParameters);
        // A fresh Call-ID and the agent's next CSeq start a new dialog; processResponse later
        // stores the dialog from the response.
        CallIdHeader callIdHeader = userAgent.getSipProvider().getNewCallId();
        Request request;
        try {
            subscribeParameters.setVia(userAgent.getViaHeaders());
            subscribeParameters.setCallIdHeader(callIdHeader);
            subscribeParameters.setCseq(userAgent.getNextCSeqValue());
            subscribeParameters.setUserAgentHeader(userAgent.getUserAgentHeader());
            request = userAgent.getSipFactoryHelper().createSubscribeRequest(subscribeParameters);
        } catch (Exception e) {
            // Any failure while filling headers or building the request is wrapped, and nothing is
            // sent.
            throw new SubscribeException("Can not fill subscribe request additional headers", e);
        }

        ClientTransaction ct;
        try {
            ct = userAgent.getSipProvider().getNewClientTransaction(request);
        } catch (TransactionUnavailableException e) {
            throw new SubscribeException("Can not create client transaction for INVITE REQUEST", e);
        }

        try {
            // The response is read by processResponse, which takes the Event header from this
            // transaction's request.
            ct.sendRequest();
        } catch (Exception e) {
            throw new SubscribeException("Can not send subscribe request", e);
        }

        log.info("OUT OF dialog subscribe request: " + request);

    }

    private void sendInDialogSubscribe(SubscribeParams subscribeParameters, Dialog dialog) throws SubscribeException {
        log.info("sendSubscribeRequestInDialog subscribeParameters: " + subscribeParameters + " dialog: " + dialog);
        Request request;
        try {
            subscribeParameters.setUserAgentHeader(userAgent.getUserAgentHeader());
            // Only the User-Agent header is set on the parameters; the stored dialog is passed to
            // the factory helper to build the request.
            request = userAgent.getSipFactoryHelper().createSubscribeRequestInDialog(subscribeParameters, dialog);
        } catch (Exception e) {
            throw new SubscribeException("Can not create subscribe request on dialog: " + dialog, e);
        }

        ClientTransaction ct = null;
        try {
            ct = userAgent.getSipProvider().getNewClientTransaction(request);
        } catch (TransactionUnavailableException e) {
            throw new SubscribeException("Can not create client transaction for INVITE REQUEST", e);
        }

        log.info("IN dialog subscribe request: " + request);
        try {
            // The in-dialog request goes out through the dialog, which takes the prepared client
            // transaction.
            dialog.sendRequest(ct);
        } catch (SipException e) {
            throw new SubscribeException("Can not send subscribe request withing the dialog", e);
        }
    }

    /**
     * Client can receive notify as a response on unsubscribe, as a re-subscription, or an unsolicited notify
     */
    public void processRequest(RequestEvent requestEvent) throws ConfigException {
        log.info("processRequest subscriptionMap: " + subscriptionMap);

        // The NOTIFY must carry Subscription-State and Event headers; state and expires are read
        // from the former.
        SubscriptionStateHeader subscriptionStateHeader = (SubscriptionStateHeader) requestEvent.getRequest().getHeader(SubscriptionStateHeader.NAME);

        String status = subscriptionStateHeader.getState();
        int expires = subscriptionStateHeader.getExpires();
        EventHeader eventHeader = (EventHeader) requestEvent.getRequest().getHeader(EventHeader.NAME);
        Subscription subscription = null;

        // Deactivated, timeout and probation are reason codes of the terminated state. An event
        // not in the map has nothing to resubscribe, so it only takes the terminated step.
        String reason = subscriptionStateHeader.getReasonCode();
        boolean knownTerminated = status.equalsIgnoreCase(SubscriptionStateHeader.TERMINATED) && subscriptionMap.containsKey(eventHeader.getEventType());
        // Example: state terminated with reason timeout for a stored event gives reSubscribeNow
        // true and probation false; with reason probation the reverse.
        boolean reSubscribeNow = knownTerminated && (SubscriptionStateHeader.DEACTIVATED.equalsIgnoreCase(reason) || SubscriptionStateHeader.TIMEOUT.equalsIgnoreCase(reason));
        boolean probation = knownTerminated && SubscriptionStateHeader.PROBATION.equalsIgnoreCase(reason);

        // Each state branch looks the subscription up by event type. A NOTIFY for an unknown
        // event, or a state outside these branches, leaves subscription null and is not applied.
        if (status.equalsIgnoreCase(SubscriptionStateHeader.TERMINATED) && !reSubscribeNow && !probation) {
            // Covers a plain termination and also a terminated NOTIFY for an unknown event, where
            // the lookup yields null and terminate does nothing.
            subscription = subscriptionMap.get(eventHeader.getEventType());
            terminate(subscription);
        } else if (reSubscribeNow) {

            subscription = subscriptionMap.get(eventHeader.getEventType());
            // Removing the old entry first makes the following subscribe find no entry and send a
            // new out-of-dialog SUBSCRIBE; event and expires survive terminate, so
            // toSubscribeParams still works.
            terminate(subscription);

            try {
                subscribe(subscription.toSubscribeParams());
            } catch (Exception e) {
                // The old subscription is already gone when this is thrown.
                throw new ConfigException("Can not re-subscribe on " + status, e);
            }
        } else if (probation) {
            subscription = subscriptionMap.get(eventHeader.getEventType());
            terminate(subscription);

            // The entry is removed before the timer fires, so the delayed subscribe also goes out
            // of dialog; Retry-After 30 schedules it 30000 ms later.
            RetryAfter retryAfter = (RetryAfter) requestEvent.getRequest().getHeader(RetryAfter.NAME);
            // The Retry-After value in seconds becomes the Timer delay in milliseconds.
            scheduleReSubscribe(subscription, retryAfter.getRetryAfter() * 1000);
        } else if (status.equalsIgnoreCase(SubscriptionStateHeader.ACTIVE) || status.equalsIgnoreCase(SubscriptionStateHeader.PENDING)) {
            // Creates the entry when absent, using the NOTIFY's dialog and expires; an existing
            // entry keeps its own dialog and expires.
            subscription = createNewSubscriptionIfNotExists(requestEvent.getDialog(), eventHeader.getEventType(), expires);
            if (status.equalsIgnoreCase(SubscriptionStateHeader.PENDING)) {
                // An existing entry is only switched to pending here; an active NOTIFY leaves its
                // status unchanged.
                subscription.setStatus(SubscriptionStateHeader.PENDING);
            }
        }
        if (subscription == null) {
            log.info("No subscription for NOTIFY event: " + eventHeader.getEventType() + " state: " + status);
            return;
        }

        // A NOTIFY without body keeps the previous body, and the terminate flag is then recomputed
        // from that older body.
        storeNotifyBody(subscription, requestEvent);
        subscription.setTerminate(shouldWeTerminateTheContact(subscription.getRequestBody()));

        // Terminated subscriptions are reported too, even though they are already out of the map.
        userAgent.getWCSClient().getCallbackHandler().notifySubscription(subscription, new SipMessageObject(requestEvent.getRequest()));
    }

    /**
     * Returns true once any contact in the registration XML is terminated and belongs to this
     * agent; unparsable XML gives false and a contact that fails to parse is logged and skipped.
     * The break leaves only the current contact list, but later registrations cannot reset the
     * result.
     */
    public boolean shouldWeTerminateTheContact(String xml) {
        RegistrationParser registrationParser = new RegistrationParser();
        boolean shouldWeTerminate = false;
        Contact terminatedContact = null;

        List<Registration> regs;
        try {
            regs = registrationParser.parseRegistrations(xml);
        } catch (Exception e) {
            log.error("Can not parse xml:\n" + xml, e);
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug("shouldWeTerminateTheContact regs: " + regs);
        }

        for (Registration reg : regs) {
            List<Contact> contacts = reg.getContacts();
            for (Contact contact : contacts) {
                try {
                    if (contactTerminated(contact)) {
                        shouldWeTerminate = true;
                        terminatedContact = contact;
                        break;
                    }
                } catch (ParseException e) {
                    log.error("Can not check if contact terminated: " + contact, e);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("shouldWeTerminateTheContact " + shouldWeTerminate + " contact: " + terminatedContact);
        }
        return shouldWeTerminate;
    }

    /**
     * The state must equal Terminated ignoring case, and the URI must belong to this agent.
     */
    boolean contactTerminated(Contact contact) throws ParseException {
        if ("Terminated".equalsIgnoreCase(contact.getState())
                && matchesContactUri(contact.getUri()))
            return true;

        return false;
    }

    /**
     * Compares port and user part only, user ignoring case; the host is not checked. Example:
     * sip:user1@host:5070 matches an agent listening on 5070 with login user1.
     */
    boolean matchesContactUri(String uri) throws ParseException {
        int port = getSipUserAgent().getListeningPort();

        SipUri sipUri = (SipUri) getSipUserAgent().getSipFactoryHelper().parseUri(uri);

        if (port == sipUri.getPort() &&
                sipUri.getUser().equalsIgnoreCase(getSipUserAgent().getWCSClient().getClientConfig().getLogin())) {
            return true;
        }

        return false;
    }

    /**
     * Byte content is decoded as UTF-8; any other content type falls back to toString.
     */
    private void storeNotifyBody(Subscription subscription, RequestEvent requestEvent) {
        String body;
        Object content = requestEvent.getRequest().getContent();
        if (content == null) {
            return;
        }

        if (content instanceof byte[]) {
            body = new String((byte[]) content, Charset.forName("UTF-8"));
        } else {
            body = content.toString();
        }

        subscription.setRequestBody(body);
    }

    /**
     * Null is ignored. The dialog is deleted and detached and the entry removed by event, while
     * event and expires stay on the object for a later resubscribe.
     */
    public void terminate(Subscription subscription) {
        log.info("terminate " + subscription);
        if (subscription != null) {
            subscription.cancelRefreshTimer();
            subscription.setStatus(SubscriptionStateHeader.TERMINATED);
            subscription.getDialog().delete();
            subscription.setDialog(null);
            subscription.setUserAgent(null);

            subscriptionMap.remove(subscription.getEvent());
        }
    }

    /**
     * Each call creates its own Timer named after the event; a failing resubscribe is only logged.
     */
    public void scheduleReSubscribe(final Subscription subscription, final int duration) {
        log.info("scheduleReSubscribe " + subscription + " duration: " + duration);
        TimerTask timerTask = new TimerTask() {
            public void run() {
                try {
                    subscribe(subscription.toSubscribeParams());
                } catch (SubscribeException e) {
                    log.error("Can not re-subscribe on rely after subscription: " + subscription + " duration: " + duration);
                }
            }
        };

        new Timer("reSubscribeTimer-" + subscription.getEvent()).schedule(timerTask, duration);
    }

    /**
     * Check and insert run under a lock on the map, so concurrent NOTIFY and response handling for
     * one event yield a single entry; an existing entry is returned with its original dialog and
     * expires.
     */
    Subscription createNewSubscriptionIfNotExists(Dialog dialog, String event, int expires) {
        log.info("createNewSubscriptionIfNotExists dialog: {}, event: {} expires: {}", dialog, event, expires);
        Subscription subscription = null;
        synchronized (subscriptionMap) {
            subscription = subscriptionMap.get(event);
            if (subscription == null) {
                subscription = new Subscription(dialog, userAgent);
                subscription.setEvent(event);
                subscription.setExpires(expires);
                subscription.setStatus(SubscriptionStateHeader.ACTIVE);
                subscriptionMap.put(subscription.getEvent(), subscription);
            }
        }

        return subscription;
    }

    public void processResponse(ResponseEvent response) throws TransportException {
        log.info("processResponse subscriptionMap: " + subscriptionMap);
        Subscription subscription;
        // Reads the Expires header of the response, 0 when it has none; an expires of 0 marks an
        // accepted unsubscribe.
        int expires = response.getResponse().getExpires() != null ? response.getResponse().getExpires().getExpires() : 0;
        // The event type comes from the request this transaction sent, as the response is tied to
        // it.
        Event eventHeader = (Event) response.getClientTransaction().getRequest().getHeader(EventHeader.NAME);
        int responseStatusCode = response.getResponse().getStatusCode();

        if (responseStatusCode == 200) {
            subscription = createNewSubscriptionIfNotExists(response.getDialog(), eventHeader.getEventType(), expires);
            subscription.setStatus(SubscriptionStateHeader.ACTIVE);
            // The refresh uses the entry's stored expires, which this response sets only when it
            // creates the entry; with expires 600 the next SUBSCRIBE follows after 480 seconds.
            if (expires != 0) {
                log.info("Subscription established: " + eventHeader);
                // schedule refresh in 80% of expires
                subscription.scheduleRefresh();
            } else {
                log.info("UnSubscribe has been accepted with response status: " + responseStatusCode);
            }
        } else if (responseStatusCode == 202) {
            // A 202 for an event not in the map creates the subscription; an error response for
            // such an event reports a subscription that is not kept in the map.
            subscription = createNewSubscriptionIfNotExists(response.getDialog(), eventHeader.getEventType(), expires);
            subscription.setStatus(SubscriptionStateHeader.PENDING);
        } else {
            // A stored entry is marked rejected but stays in the map, so the next subscribe for
            // this event still goes in-dialog.
            subscription = subscriptionMap.get(eventHeader.getEventType());
            if (subscription == null) {
                subscription = new Subscription(response.getDialog(), userAgent);
                subscription.setEvent(eventHeader.getEventType());
            }
            subscription.setStatus(SubscriptionStateHeader.REJECTED);
        }

        userAgent.getWCSClient().getCallbackHandler().notifySubscription(subscription, new SipMessageObject(response.getResponse()));

    }

    /**
     * Timeout, I/O error and termination events are only logged and never change subscriptionMap.
     */
    public void processTimeout(TimeoutEvent timeoutEvent) {
        log.info("processTimeout {}", timeoutEvent);
    }

    public void processIOException(IOExceptionEvent exceptionEvent) {
        log.info("processIOException {}", exceptionEvent);
    }

    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        log.info("processTransactionTerminated {}", transactionTerminatedEvent);
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        log.info("processDialogTerminated {}", dialogTerminatedEvent);
    }

    public void close() {
    }

    public SipUserAgent getSipUserAgent() {
        return userAgent;
    }

    public void setSipUserAgent(SipUserAgent userAgent) {
        this.userAgent = userAgent;
    }


    /**
     * Sends an expires-0 SUBSCRIBE per stored event through the user agent. Entries are not
     * removed here or by the expires-0 200 response; only terminate, on a terminated NOTIFY,
     * removes them.
     */
    public void unSubscribeAll() {
        log.info("unSubscribeAll subscriptionMap: " + subscriptionMap);
        for (Object key : subscriptionMap.keySet()) {
            Subscription subscription = subscriptionMap.get(key);
            try {
                userAgent.subscribe(new SubscribeParams(subscription.getEvent(), 0));
            } catch (SipBaseException e) {
                log.error("Can not unsubscribe", e);
            }
        }
    }

    /**
     * Also true when no subscription was ever made.
     */
    public boolean terminatedAll() {
        return subscriptionMap.isEmpty();
    }
}
