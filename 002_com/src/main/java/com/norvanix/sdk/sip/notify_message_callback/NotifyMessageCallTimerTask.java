/*
 * Timeout action for a pending message result, run on the shared timer thread when no reply
 * arrived in time.
 */
package com.norvanix.sdk.sip.notify_message_callback;

import com.norvanix.sdk.sip.notification_result.IServerNotificationResult;
import com.norvanix.sdk.softphone.InstantMessageState;

import java.util.TimerTask;

import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyMessageCallTimerTask extends TimerTask {

    private static Logger log = LoggerFactory.getLogger(NotifyMessageCallTimerTask.class);

    private INotifyMessageCallback notifyMessageCallback;
    private IServerNotificationResult serverNotificationResult;

    public NotifyMessageCallTimerTask(INotifyMessageCallback notifyMessageCallback, IServerNotificationResult serverNotificationResult) {
        this.notifyMessageCallback = notifyMessageCallback;
        this.serverNotificationResult = serverNotificationResult;
    }

    /**
     * Answers 480 (Temporarily Unavailable) and a failed delivery notification, then closes the
     * result so it leaves the registry; NotifyMessageCallbackImpl ignores both sends if it already
     * answered.
     */
    @Override
    public void run() {
        notifyMessageCallback.sendResponse(Response.TEMPORARILY_UNAVAILABLE);
        notifyMessageCallback.sendDeliveryNotification(InstantMessageState.IMDN_FAILED);
        serverNotificationResult.close();
    }
}
