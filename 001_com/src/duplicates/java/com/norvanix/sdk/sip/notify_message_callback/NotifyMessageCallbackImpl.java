/*
 * Lets the receiver of an instant message answer its SIP request and send one delivery
 * notification, each at most once per instance: both send methods are synchronized and record what
 * was sent in a field, and later calls only log. Without a request event, responses are skipped
 * and transaction ids are random.
 */
package com.norvanix.sdk.sip.notify_message_callback;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.call.exception.SubscribeRequestException;
import com.norvanix.sip.simple.exception.DeliveryNotificationException;
import com.norvanix.sip.simple.PagerModeClient;

import gov.nist.javax.sip.message.SIPRequest;

import java.util.UUID;

import javax.sip.RequestEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyMessageCallbackImpl implements INotifyMessageCallback {
    private static Logger log = LoggerFactory.getLogger(NotifyMessageCallbackImpl.class);

    private PagerModeClient pagerModeClient;
    private RequestEvent requestEvent;
    private int sentResponse =0;
    private String sentDeliveryNotificationStatus = null;

    private InstantMessage msg;

    public NotifyMessageCallbackImpl(PagerModeClient pagerModeClient,
                                     RequestEvent requestEvent, InstantMessage msg) {
        this.pagerModeClient = pagerModeClient;
        this.requestEvent = requestEvent;
        this.msg = msg;
    }

    @Override
    public String getTransactionId() {
        if(requestEvent!=null){
            // The cast requires the request to be the NIST SIPRequest implementation.
            return ((SIPRequest) requestEvent.getRequest()).getTransactionId();
        }
        // A fresh UUID on each call, so two calls without a request give different ids.
        return UUID.randomUUID().toString();
    }

    @Override
    public synchronized void sendResponse(int responseCode) {
        log.info("sendResponse {}", responseCode);
        if(requestEvent==null){
            log.info("We do not send response on deffered MSRP message when responseEvent=NULL");
            return;
        }
        if (sentResponse == 0) {
            try {
                this.pagerModeClient.sendResponse(this.requestEvent, responseCode);
            } catch (SubscribeRequestException e) {
                log.error("Can not send " + responseCode + " response", e);
            }
            finally {
                // Recorded even when sending throws, so a failed response is not retried; a code
                // of 0 leaves the marker unset, letting a later call send again.
                sentResponse = responseCode;
            }
        }else{
            log.info("Response was already sent: {}",sentResponse);
        }
    }

    @Override
    public synchronized void sendDeliveryNotification(String state) {
        log.info("sendDeliveryNotification");
        if (sentDeliveryNotificationStatus == null) {
            try {
                InstantMessage im = this.msg.createDeliveryNotificationMessage(state);
                log.info("deliveryNotification: {}", im);
                if (im != null) {
                    this.pagerModeClient.sendMessage(im);
                }
            } catch (DeliveryNotificationException e) {
                log.error("Can not sendDeliveryNotification", e);
            }finally {
                // Also set when no notification message was built or sending failed, so later
                // calls are ignored; a null state keeps the marker null and allows another
                // attempt.
                sentDeliveryNotificationStatus = state;
            }
        } else {
            log.info("sendDeliveryNotification was already sent: {}", sentDeliveryNotificationStatus);
        }
    }
}
