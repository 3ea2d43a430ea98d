/*
 * Static registry of pending notification results, keyed by transaction id, which results join on
 * init and leave on close. A second init with the same id replaces the earlier entry, and removing
 * an absent id does nothing.
 */
package com.norvanix.sdk.sip.notification_result;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerNotifyResults {

    private static Logger log = LoggerFactory.getLogger(ServerNotifyResults.class);

    /**
     * A synchronized HashMap, shared by every caller of these static methods.
     */
    private static Map<String, IServerNotificationResult> results = Collections.synchronizedMap(new HashMap<String, IServerNotificationResult>());

    /**
     * Returns null when no result is registered under the id, for example after close or before
     * init.
     */
    public static IServerNotificationResult findById(String transactionId) {
        if(log.isDebugEnabled()) {
            log.debug("findById results: " + results);
        }
        return results.get(transactionId);
    }

    public static void init(IServerNotificationResult serverNotificationResult){
        if(log.isDebugEnabled()){
            log.debug("init result: " + serverNotificationResult);
        }
        results.put(serverNotificationResult.getTransactionId(), serverNotificationResult);
    }

    public static void remove(String transactionId ){
        if(log.isDebugEnabled()){
            log.debug("remove notificationId: " + transactionId);
        }
        results.remove(transactionId);
    }

}
