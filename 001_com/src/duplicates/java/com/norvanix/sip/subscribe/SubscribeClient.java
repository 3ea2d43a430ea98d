/*
 * Keeps SIP event subscriptions, one per event type, in a shared map and reports each change to
 * the WCS client's callback handler. subscribe() sends a SUBSCRIBE inside the stored dialog when
 * the event already has an entry, and otherwise sends a new out-of-dialog one. Entries are added
 * when a 200 or 202 response arrives in processResponse, or when an Active or Pending request
 * arrives in processRequest. Incoming requests are read through their Subscription-State and Event
 * headers; a terminated state removes the entry through terminate() and may resubscribe at once or
 * after a timer. The other listener callbacks only log.
 */
package com.norvanix.sip.subscribe;

import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.exception.SubscribeRequestException;
import com.norvanix.sip.call.exception.SubscribeResponseException;
import com.norvanix.sip.exception.SipClientException;
import com.norvanix.sip.subscribe.reginfo.ContactListParser;
import com.norvanix.sip.subscribe.reginfo.RegistrationInfo;

import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.header.Event;
import gov.nist.javax.sip.header.RetryAfter;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Iterator;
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
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.header.CallIdHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeClient implements SipListener
{
    private static Logger log = LoggerFactory.getLogger("SubscribeClient");

    private SipUserAgent userAgent;
    /**
     * Keyed by event type, with one Subscription per event. createNewSubscriptionIfNotExists locks
     * this map object around its check-then-put, so concurrent responses and requests for one
     * event share a single entry; terminate() is where entries are removed.
     */
    private ConcurrentHashMap<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    public SubscribeClient(SipUserAgent userAgent)
    {
        this.userAgent = userAgent;
    }

    /**
     * Returns the live map rather than a copy, so callers see and can change the client's own
     * entries.
     */
    public Map<String, Subscription> getSubscriptionMap() {
        return subscriptions;
    }

    /**
     * Replaces the map object; later lookups and removals, and the lock in
     * createNewSubscriptionIfNotExists, use the new one.
     */
    public void setSubscriptionMap(ConcurrentHashMap<String, Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    /**
     * Отрезолвим, это внешний запрос на подписку или повторная подписка и вызовем соответствующий метод создания запроса
     */
    public void subscribe(SubscribeParams params) throws SubscribeException
    {
        log.info("subscribe: " + params);

        // An entry holds the dialog from an earlier 200, 202 or NOTIFY, so a repeat subscription
        // goes inside it; once terminate() has removed the entry, the same params start a new
        // dialog.
        Subscription s = subscriptions.get(params.getEvent());
        if (s != null)
        {
            sendSubscribeInDialog(params, s.getDialog());
        } else
        {
            sendSubscribeOutOfDialog(params);
        }
    }

    private void sendSubscribeOutOfDialog(SubscribeParams subscribeParameters) throws SubscribeException
    {
        log.info("sendSubscribeRequestOutOfDialog: " + subscribeParameters);

        // A fresh Call-ID for each out-of-dialog request, so each one starts its own dialog.
        CallIdHeader callIdHeader = userAgent.getSipProvider().getNewCallId();
        Request request;
        try
        {
            // Via, Call-ID, CSeq and User-Agent are put into the params before the request is
            // built, while the in-dialog path sets only User-Agent and passes the dialog instead.
            // Any failure here is wrapped as SubscribeException.
            subscribeParameters.setVia(userAgent.getViaHeaders());
            subscribeParameters.setCallIdHeader(callIdHeader);
            subscribeParameters.setCseq(userAgent.getNextCSeqValue());
            subscribeParameters.setUserAgentHeader(userAgent.getUserAgentHeader());
            request = userAgent.getSipFactoryHelper().createSubscribeRequest(subscribeParameters);
        } catch (Exception e)
        {
            throw new SubscribeException("Can not fill subscribe request additional headers", e);
        }

        ClientTransaction clientTransaction;
        try
        {
            // Out of dialog the transaction sends the request itself; in dialog the request goes
            // through Dialog.sendRequest. No map entry is made on sending, only when a response or
            // NOTIFY arrives.
            clientTransaction = userAgent.getSipProvider().getNewClientTransaction(request);
        } catch (TransactionUnavailableException e)
        {
            throw new SubscribeException("Can not create client transaction for INVITE REQUEST", e);
        }
        try
        {
            clientTransaction.sendRequest();
        } catch (Exception e)
        {
            throw new SubscribeException("Can not send subscribe request", e);
        }
        log.info("OUT OF dialog subscribe request: " + request);
    }

    private void sendSubscribeInDialog(SubscribeParams subscribeParameters, Dialog dialog) throws SubscribeException
    {
        log.info("sendSubscribeRequestInDialog subscribeParameters: " + subscribeParameters + " dialog: " + dialog);
        Request request;
        try
        {
            subscribeParameters.setUserAgentHeader(userAgent.getUserAgentHeader());
            request = userAgent.getSipFactoryHelper().createSubscribeRequestInDialog(subscribeParameters, dialog);
        } catch (Exception e)
        {
            throw new SubscribeException("Can not create subscribe request on dialog: " + dialog, e);
        }

        ClientTransaction clientTransaction;
        try
        {
            clientTransaction = userAgent.getSipProvider().getNewClientTransaction(request);
        } catch (TransactionUnavailableException e)
        {
            throw new SubscribeException("Can not create client transaction for INVITE REQUEST", e);
        }
        log.info("IN dialog subscribe request: " + request);
        try
        {
            dialog.sendRequest(clientTransaction);
        } catch (SipException e)
        {
            throw new SubscribeException("Can not send subscribe request withing the dialog", e);
        }
    }


    /**
     * Reads the Subscription-State state, expires and reason and the Event type, picks one of four
     * branches, then applies the body, sets the terminate flag and reports the subscription
     * together with the request. For example, state terminated with reason timeout for a stored
     * event removes the entry; the resubscribe then finds no entry and goes out of dialog.
     */
    public void processRequest(RequestEvent requestEvent) throws SubscribeRequestException
    {

        log.info("processRequest subscriptionMap: " + subscriptions);

        SubscriptionStateHeader subscriptionStateHeader = (SubscriptionStateHeader) requestEvent.getRequest().getHeader(SubscriptionStateHeader.NAME);
        String state = subscriptionStateHeader.getState();
        int expires = subscriptionStateHeader.getExpires();

        EventHeader eventHeader = (EventHeader) requestEvent.getRequest().getHeader(EventHeader.NAME);

        Subscription subscription = null;

        // The reason may be null; the comparisons below put the literal first, so a null reason
        // gives false rather than throwing.
        String reason = subscriptionStateHeader.getReasonCode();
        // An event not in the map has nothing to resubscribe, so it only takes the terminated step.
        boolean terminated = state.equalsIgnoreCase("Terminated");
        boolean known = subscriptions.containsKey(eventHeader.getEventType());
        boolean reSubscribeNow = terminated && known && ("Deactivated".equalsIgnoreCase(reason) || "Timeout".equalsIgnoreCase(reason));
        // Example: terminated with reason probation for a stored event makes only probation true,
        // while the same state for an unstored event leaves both flags false and falls to the
        // first branch.
        boolean probation = terminated && known && "Probation".equalsIgnoreCase(reason);

        // Terminated only drops the local subscription, unless its reason is Deactivated or
        // Timeout, which resubscribe at once, or Probation, which resubscribes after Retry-After.
        if (terminated && !reSubscribeNow && !probation)
        {
            // For an unstored event get returns null and terminate ignores it, so the method
            // returns after logging and the callback is not told.
            subscription = subscriptions.get(eventHeader.getEventType());
            terminate(subscription);
        } else if (reSubscribeNow)
        {
            subscription = subscriptions.get(eventHeader.getEventType());
            terminate(subscription);
            try
            {
                // The params are read after terminate(); terminate clears the dialog and agent but
                // not the params.
                this.subscribe(subscription.getSubscribeParams());
            } catch (Exception e)
            {
                throw new SubscribeRequestException("Can not re-subscribe on " + state, e);
            }
        } else if (probation)
        {
            subscription = subscriptions.get(eventHeader.getEventType());
            terminate(subscription);
            // Example: Retry-After 30 schedules the SUBSCRIBE after 30000 ms; the entry is already
            // gone by then, so unless a new one appears meanwhile, that request also goes out of
            // dialog.
            RetryAfter retryAfter = (RetryAfter) requestEvent.getRequest().getHeader(RetryAfter.NAME);

            // Probation requires a Retry-After header; without one this throws. Its value in
            // seconds is converted to the milliseconds Timer.schedule takes.
            scheduleReSubscribe(subscription, retryAfter.getRetryAfter() * 1000);
        } else if (state.equalsIgnoreCase("Active") || state.equalsIgnoreCase("Pending"))
        {
            // Only Active and Pending create a subscription; any other unknown state leaves it
            // null, and the NOTIFY is then not applied.
            subscription = createNewSubscriptionIfNotExists(requestEvent.getDialog(), eventHeader.getEventType(), expires);
            // New entries start Active, so only Pending needs setting here. An existing entry
            // keeps its stored state on an Active request, and the dialog and expires passed in
            // are then ignored.
            if (state.equalsIgnoreCase("Pending"))
                subscription.setState("Pending");
        }
        if (subscription == null)
        {
            log.info("No subscription for NOTIFY event: " + eventHeader.getEventType() + " state: " + state);
            return;
        }
        // Runs for terminated subscriptions too: terminate() has already set their state to
        // Terminated and dropped their dialog, and they are still reported below.
        applyNotifyBody(subscription, requestEvent);
        // The flag comes from parsing the stored contact; a parse failure gives false.
        subscription.setTerminate(
                shouldWeTerminateTheContact(subscription.getContact())
        );
        userAgent.getWCSClient().getCallbackHandler().notifySubscription(subscription, new SipMessageObject(requestEvent.getRequest()));
    }

    /**
     * Если регистрация проиходит по контакту, то сумеем понять, хотим ли мы завершить эту конкретную регистрацию
     */
    public boolean shouldWeTerminateTheContact(String contact) {
        ContactListParser p = new ContactListParser();
        List<RegistrationInfo> regs;
        try {
            regs = p.parse(contact);
        } catch (Exception e) {
            log.error("Can not parse xml:\n" + contact, e);
            return false;
        }
        if (log.isDebugEnabled())
            log.debug("shouldWeTerminateTheContact regs: " + regs);
        boolean term = false;
        com.norvanix.sip.subscribe.reginfo.ContactEntry matchedContact = null;
        for (RegistrationInfo regs_info : regs) {
            List<com.norvanix.sip.subscribe.reginfo.ContactEntry> contl = regs_info.getContacts();
            for (com.norvanix.sip.subscribe.reginfo.ContactEntry ctinfo : contl) {
                try {
                    if (contactTerminated(ctinfo)) {
                        term = true;
                        matchedContact = ctinfo;
                        break;
                    }
                } catch (ParseException e) {
                    log.error("Can not check if contact terminated: " + ctinfo, e);

                }
            }
        }
        if (log.isDebugEnabled())
            log.debug("shouldWeTerminateTheContact " + term + " contact: " + matchedContact);
        return term;
    }

    boolean contactTerminated(com.norvanix.sip.subscribe.reginfo.ContactEntry ctinfo) throws ParseException {
        // The state is checked first, so the URI is parsed only for Terminated entries.
        if ("Terminated".equalsIgnoreCase(ctinfo.getState()) && matchesContactUri(ctinfo.getUri())) {
            return true;
        } else return false;
    }

    /**
     * Matches when the URI's port equals the listening port and its user part equals the
     * configured login, ignoring case. For example, sip:user1@host:5060 matches port 5060 with
     * login USER1, but not port 5080.
     */
    boolean matchesContactUri(String contactUri) throws ParseException {
        int thisPort = getSipUserAgent().getListeningPort();
        SipUri uri = (SipUri) getSipUserAgent().getSipFactoryHelper().createUri(contactUri);
        if (thisPort == uri.getPort() && uri.getUser().equalsIgnoreCase(getSipUserAgent().getWCSClient().getClientConfig().getLogin())) {
            return true;
        } else return false;
    }

    /**
     * Byte content is decoded as UTF-8 and any other object is taken through toString; with no
     * content the stored body is left as it was.
     */
    private void applyNotifyBody(Subscription subscription, RequestEvent requestEvent)
    {
        Object content = requestEvent.getRequest().getContent();
        if (content != null)
        {
            String contentStr;
            if (content instanceof byte[])
            {
                contentStr = new String((byte[]) content, Charset.forName("UTF-8"));
            } else
            {
                contentStr = content.toString();
            }
            subscription.setBody(contentStr);
        }
    }

    /**
     * Ignores null. cancel() runs before the dialog and user agent are cleared, so it still sees
     * them. The dialog is then deleted, both references are cleared, and the entry is removed by
     * its event, so the next subscribe() for that event goes out of dialog. The caller keeps the
     * object and can still report it.
     */
    public void terminate(Subscription subscription)
    {
        log.info("terminate " + subscription);
        if (subscription != null)
        {
            subscription.cancel();
            subscription.setState("Terminated");
            subscription.getDialog().delete();
            subscription.setDialog(null);
            subscription.setUserAgent(null);
            subscriptions.remove(subscription.getEvent());
        }
    }

    /**
     * Runs subscribe() once with the stored params after duration milliseconds, on a new named
     * Timer thread for each call; a failure is only logged and is not retried here.
     */
    public void scheduleReSubscribe(final Subscription subscription, final int duration)
    {
        log.info("scheduleReSubscribe " + subscription + " duration: " + duration);
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    subscribe(subscription.getSubscribeParams());
                } catch (SubscribeException e)
                {
                    log.error("Can not re-subscribe on rely after subscription: " + subscription + " duration: " + duration);
                }
            }
        };

        Timer timer = new Timer("reSubscribeTimer-" + subscription.getEvent());
        timer.schedule(task, duration);
    }


    /**
     * Returns the stored entry unchanged if there is one, ignoring the dialog and expires passed
     * in; otherwise stores a new Active one. The lock makes check and put one step, so a 202
     * response and a NOTIFY racing for one event still yield a single entry.
     */
    Subscription createNewSubscriptionIfNotExists(final Dialog dialog, String event, int expires)
    {
        log.info("createNewSubscriptionIfNotExists dialog: {}, event: {} expires: {}", dialog, event, expires);
        Subscription subscription;
        synchronized (subscriptions)
        {
            subscription = subscriptions.get(event);
            if (subscription == null)
            {
                subscription = new Subscription(dialog, userAgent);
                subscription.setEvent(event);
                subscription.setExpires(expires);
                subscription.setState("Active");
                subscriptions.put(subscription.getEvent(), subscription);
            }
        }
        return subscription;
    }

    /**
     * Takes the event type from the Event header of the request this response answers. For
     * example, 200 with Expires 3600 marks the entry Active and calls onEstablished, 200 with
     * Expires 0 marks it Active without that call, and 404 marks a stored entry Rejected but
     * leaves it in the map.
     */
    @Override
    public void processResponse(ResponseEvent responseEvent) throws SubscribeResponseException
    {
        log.info("processResponse subscriptionMap: " + subscriptions);

        // A response without an Expires header gives expires 0; expires 0 in a 200 means
        // an unsubscribe was accepted.
        int expires = responseEvent.getResponse().getExpires() != null ? responseEvent.getResponse().getExpires().getExpires() : 0;
        Event event = (Event) responseEvent.getClientTransaction().getRequest().getHeader(EventHeader.NAME);

        int statusCode = responseEvent.getResponse().getStatusCode();
        Subscription subscription;
        if (statusCode == 200)
        {
            subscription = createNewSubscriptionIfNotExists(responseEvent.getDialog(), event.getEventType(), expires);
            // Set even for an existing Pending entry, since createNewSubscriptionIfNotExists
            // leaves a stored state alone.
            subscription.setState("Active");
            if (expires != 0)
            {
                log.info("Subscription established: " + event);
                subscription.onEstablished();
            } else
            {
                log.info("UnSubscribe has been accepted with response status: " + statusCode);
            }
        } else if (statusCode == 202)
        {
            // A 202 for an event not in the map creates the subscription; an error response for
            // such an event reports a subscription that is not kept in the map.
            subscription = createNewSubscriptionIfNotExists(responseEvent.getDialog(), event.getEventType(), expires);
            subscription.setState("Pending");
        } else
        {
            subscription = subscriptions.get(event.getEventType());
            if (subscription == null)
            {
                subscription = new Subscription(responseEvent.getDialog(), userAgent);
                subscription.setEvent(event.getEventType());
            }
            subscription.setState("Rejected");
        }
        // Every branch leaves subscription set, so the callback hears about each response with its
        // state.
        userAgent.getWCSClient().getCallbackHandler().notifySubscription(subscription, new SipMessageObject(responseEvent.getResponse()));
    }

    public SipUserAgent getSipUserAgent()
    {
        return userAgent;
    }

    public void setSipUserAgent(SipUserAgent sipUserAgent)
    {
        this.userAgent = sipUserAgent;
    }

    /**
     * Sends a new request for each stored event through the user agent, with 0 as the second
     * SubscribeParams argument; failures are logged and the loop goes on. The map's iterator
     * tolerates changes during the loop, and entries stay in the map here; they leave it through
     * terminate(), which terminatedAll() then reflects.
     */
    public void unSubscribeAll()
    {
        log.info("unSubscribeAll subscriptionMap: " + subscriptions);

        Iterator<String> it = subscriptions.keySet().iterator();
        while (it.hasNext())
        {
            Subscription s = subscriptions.get(it.next());
            try
            {
                userAgent.subscribe(new SubscribeParams(s.getEvent(), 0));
            } catch (SipClientException e)
            {
                log.error("Can not unsubscribe", e);
            }
        }
    }

    public boolean terminatedAll()
    {
        return subscriptions.isEmpty();
    }

    public void close()
    {

    }

    /**
     * Timeouts, I/O errors and ended transactions or dialogs are only logged; they change no
     * subscription and reach no callback.
     */
    @Override
    public void processTimeout(TimeoutEvent timeoutEvent)
    {
        log.info("processTimeout {}", timeoutEvent);
    }

    @Override
    public void processIOException(IOExceptionEvent ioExceptionEvent)
    {
        log.info("processIOException {}", ioExceptionEvent);
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent)
    {
        log.info("processTransactionTerminated {}", transactionTerminatedEvent);
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent)
    {
        log.info("processDialogTerminated {}", dialogTerminatedEvent);
    }
}
