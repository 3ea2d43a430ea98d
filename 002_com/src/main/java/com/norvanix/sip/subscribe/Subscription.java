/*
 * Holds the client-side state of one event subscription: dialog, owning user agent, expires,
 * status, last NOTIFY body and terminate flag. SubscribeClient creates and updates it, and
 * scheduleRefresh puts a SubscribeRefreshTask on the subscription's timer to resubscribe before
 * expiry. The to methods copy this state into a transfer object, a Subscribe data object or
 * SubscribeParams for a new request.
 */
package com.norvanix.sip.subscribe;

import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.impl.Subscribe;
import com.norvanix.sip.SipUserAgent;

import java.util.Timer;

import javax.sip.Dialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Subscription {
    private static Logger log = LoggerFactory.getLogger(Subscription.class);
    private Dialog dialog;
    private SipUserAgent userAgent;
    /**
     * Created lazily by scheduleRefresh, reused for later refreshes and cancelled by
     * cancelRefreshTimer.
     */
    private Timer refreshTimer;
    //default expires value to re-subscribe on
    private int expires;
    /**
     * Event type, also the key of this subscription in SubscribeClient's map.
     */
    private String event;
    /**
     * Holds Subscription-State values such as active, pending or terminated, or rejected after an
     * error response.
     */
    private String status;

    private String requestBody;

    /**
     * Recomputed from each NOTIFY body: true when it lists a terminated contact of this agent.
     */
    private boolean terminate = false;

    public Subscription(Dialog dialog, SipUserAgent userAgent) {
        this.dialog = dialog;
        this.userAgent = userAgent;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Timer getRefreshTimer() {
        return refreshTimer;
    }

    public void setRefreshTimer(Timer refreshTimer) {
        this.refreshTimer = refreshTimer;
    }

    public SipUserAgent getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(SipUserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }


    /**
     * The cancelled Timer stays in the field, and Timer.schedule throws IllegalStateException on a
     * cancelled timer, so scheduleRefresh cannot follow this call.
     */
    public void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        log.info("terminated: " + event);
    }

    /**
     * Each call adds one task on the shared timer; the delay is 80% of expires in milliseconds, so
     * expires 3600 gives 2880000 ms. The timer is named from the agent's login, so userAgent must
     * be set when it is first created.
     */
    public void scheduleRefresh() {
        if (refreshTimer == null) {
            refreshTimer = new Timer("Norvanix-subscribeRefreshTimer-" + userAgent.getWCSClient().getClientConfig().getLogin());
        }
        SubscribeRefreshTask refreshTask = new SubscribeRefreshTask(this);
        long delay = (long) (expires * 1000 * 0.8);
        refreshTimer.schedule(refreshTask, delay);
        log.info("Schedule subscribe refresh on: " + delay);
    }

    @Deprecated
    public TransferObject toTransferObject() {
        TransferObject to = new TransferObject();
        to.setString("event", event);
        to.setInteger("expires", expires);
        to.setString("status", status);
        to.setBoolean("terminate", terminate);
        if (requestBody != null) {
            to.setString("requestBody", requestBody);
        }

        return to;
    }

    /**
     * Copies the reported fields only; dialog, user agent and timer are not carried over.
     */
    public Subscribe toSubscribe() {
        Subscribe subscribe = new Subscribe();
        subscribe.setEvent(event);
        subscribe.setExpires(expires);
        subscribe.setStatus(status);
        subscribe.setTerminate(terminate);
        if (requestBody != null) {
            subscribe.setRequestBody(requestBody);
        }

        return subscribe;
    }

    /**
     * Carries only event and expires, all that a resubscribe from SubscribeClient needs.
     */
    public SubscribeParams toSubscribeParams(){
        return new SubscribeParams(event, expires);
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public boolean isTerminate() {
        return terminate;
    }

    public void setTerminate(boolean terminate) {
        this.terminate = terminate;
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "expires=" + expires +
                ", event='" + event + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
