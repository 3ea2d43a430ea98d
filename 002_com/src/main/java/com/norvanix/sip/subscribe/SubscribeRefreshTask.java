/*
 * Timer task that resends a SUBSCRIBE for its subscription's event with the stored expires through
 * the subscription's user agent; a SipBaseException from sending is caught and only logged, so it
 * does not escape into the timer thread.
 */
package com.norvanix.sip.subscribe;

import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sip.auth.SipBaseException;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeRefreshTask extends TimerTask {
    private static Logger log = LoggerFactory.getLogger(SubscribeRefreshTask.class);
    private Subscription subscription;

    public SubscribeRefreshTask(Subscription subscription) {
        this.subscription = subscription;
    }

    public void run() {
        try {
            subscription.getUserAgent().subscribe(new SubscribeParams(subscription.getEvent(), subscription.getExpires()));
        } catch (SipBaseException e) {
            log.info("Subscribe refresh");
        }
    }
}
