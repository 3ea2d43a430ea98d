/*
 * Answers an incoming message with a SIP response code and a delivery notification status.
 */
package com.norvanix.sdk.sip.notify_message_callback;

public interface INotifyMessageCallback {
    public void sendResponse(final int response);
    public void sendDeliveryNotification(final String deliveryNotificationStatus);
    public String getTransactionId();
}
