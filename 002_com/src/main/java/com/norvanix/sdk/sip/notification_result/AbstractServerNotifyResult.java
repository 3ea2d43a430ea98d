/*
 * Base for pending server notification results keyed by a transaction id. init stores the id and
 * registers the object in the shared ServerNotifyResults map, close removes that entry, and
 * subclasses supply onResult.
 */
package com.norvanix.sdk.sip.notification_result;

import com.norvanix.server.client.TransferObject;

public abstract class AbstractServerNotifyResult implements IServerNotificationResult {



    protected String transactionId;

    /**
     * The id must be set before registering, because ServerNotifyResults.init keys the entry by
     * getTransactionId.
     */
    public void init(String transactionId){
        this.transactionId = transactionId;
        ServerNotifyResults.init(this);
    }

    public void close() {
        ServerNotifyResults.remove(transactionId);
    }



    public abstract void onResult(TransferObject transferObject);

    public TransferObject toAmfObj(){
        TransferObject transferObject = new TransferObject();
        transferObject.setString("type", "notificationResult");
        transferObject.setString("notificationId", transactionId);

        return transferObject;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return "ServerNotifyResult{" +
                "transactionId='" + transactionId + '\'' +
                '}';
    }
}
