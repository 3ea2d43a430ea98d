/*
 * Sends the response and the delivery notification for one received message through a
 * PagerModeClient, each at most once. Both send methods are synchronized and record what they sent
 * in a finally block. A late timer task or a repeated onResult therefore finds the field set and
 * only logs. A failed send also counts as sent and is not retried.
 */
package com.norvanix.sdk.sip.notify_message_callback;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.call.error.ConfigException;
import com.norvanix.sip.simple.PagerModeClient;
import com.norvanix.sip.simple.error.SipProtocolException;

import gov.nist.javax.sip.message.SIPRequest;

import java.util.UUID;

import javax.sip.RequestEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyMessageCallbackImpl implements INotifyMessageCallback {

    private static Logger log = LoggerFactory.getLogger(NotifyMessageCallbackImpl.class);

    private PagerModeClient pagerModeClient;
    private RequestEvent requestEvent;

    /**
     * Zero means no response has been sent yet; afterwards this holds the first code attempted.
     */
    private int sentResponse = 0;
    private String sentDeliveryNotificationStatus = null;
    private InstantMessage msg;

    public NotifyMessageCallbackImpl(PagerModeClient pagerModeClient, RequestEvent requestEvent, InstantMessage msg) {
        this.pagerModeClient = pagerModeClient;
        this.requestEvent = requestEvent;
        this.msg = msg;
    }

    /**
     * Without a request event, each call returns a new random UUID, so callers must read it once
     * and keep it.
     */
    public String getTransactionId() {
        if(requestEvent != null) {
            return ((SIPRequest) requestEvent.getRequest()).getTransactionId();
        }
        return UUID.randomUUID().toString();
    }

    public synchronized void sendResponse(final int response) {
        log.info("sendResponse {}", response);
        // With no request event there is nothing to answer, and sentResponse stays 0, so a later
        // call is also skipped.
        if(requestEvent == null) {
            log.info("We do not send response on deffered MSRP message when responseEvent=NULL");
            return;
        }

        if(sentResponse == 0) {
            try {
                pagerModeClient.sendResponse(requestEvent, response);
            } catch(ConfigException e) {
                log.error("Can not send " + response + " response", e);
            } finally {
                sentResponse = response;
            }
        } else {
            log.info("Response was already sent: {}", sentResponse);
        }
    }


    public synchronized void sendDeliveryNotification(final String deliveryNotificationStatus) {
        log.info("sendDeliveryNotification");
        if(sentDeliveryNotificationStatus == null) {
            try {
                // The message builds the notification; a null result sends nothing but still marks
                // the status as sent.
                InstantMessage deliveryNotification = msg.createDeliveryNotificationMessage(deliveryNotificationStatus);
                log.info("deliveryNotification: {}", deliveryNotification);
                if(deliveryNotification != null) {
                    pagerModeClient.sendMessage(deliveryNotification);
                }
            } catch(SipProtocolException e) {
                log.error("Can not sendDeliveryNotification", e);
            } finally {
                sentDeliveryNotificationStatus = deliveryNotificationStatus;
            }
        } else {
            log.info("sendDeliveryNotification was already sent: {}", sentDeliveryNotificationStatus);
        }
    }
}
