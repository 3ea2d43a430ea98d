package com.norvanix.sdk.sip.notification_result;

import com.norvanix.server.client.TransferObject;

/**
 * Created by the {@link com.norvanix.sdk.sip.notification_result.NotifyMessageCallResult} factory
 * instead of a normal result; no callback is attached and no timer is scheduled.
 */
public class NullNotifyMessageCallResult extends NotifyMessageCallResult {

    /**
     * Carries no notificationId because no entry is registered for this object.
     */
    @Override
    public TransferObject toAmfObj() {
        TransferObject transferObject = new TransferObject();
        transferObject.setString("type", "nullNotificationResult");
        return transferObject;
    }

}
