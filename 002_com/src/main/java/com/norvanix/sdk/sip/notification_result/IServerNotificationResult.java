/*
 * Contract for a pending result that is registered by transaction id, answered through onResult
 * and released by close.
 */
package com.norvanix.sdk.sip.notification_result;

import com.norvanix.server.client.TransferObject;

public interface IServerNotificationResult {
    public void onResult(TransferObject transferObject);
    public String getTransactionId();
    public void close();
    public void init(String transactionId);

}
