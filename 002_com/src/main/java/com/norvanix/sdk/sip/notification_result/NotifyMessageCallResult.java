/*
 * Waits for a server reply to an incoming message. The callback constructor registers the result
 * under the callback's transaction id and schedules a timeout task on one shared daemon timer. If
 * onResult runs first, it sends 200 and a delivered notification, then unregisters. Otherwise the
 * timer task sends 480 with a failed notification and unregisters. The timer task is not
 * cancelled, so with NotifyMessageCallbackImpl whichever path runs second finds its sends already
 * done.
 */
package com.norvanix.sdk.sip.notification_result;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.notify_message_callback.INotifyMessageCallback;
import com.norvanix.sdk.sip.notify_message_callback.NotifyMessageCallTimerTask;
import com.norvanix.sdk.softphone.InstantMessageState;
import com.norvanix.server.client.TransferObject;

import java.util.Date;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyMessageCallResult extends AbstractServerNotifyResult {

    private static Logger log = LoggerFactory.getLogger(NotifyMessageCallResult.class);
    private static final Timer timer = new Timer("NotifyMessageCallResult-timer-" + System.currentTimeMillis(), true);

    private INotifyMessageCallback notifyMessageCallback;
    private long timeout;
    private static final int DEFAULT_TIMEOUT = 2500;

    public static NotifyMessageCallResult createNullNotifyMessageCallResult() {
        return new NullNotifyMessageCallResult();
    }

    /**
     * Reads the timeout in milliseconds from settings; any failure, such as a missing or
     * non-numeric value, yields 2500.
     */
    private int getTimeout() {
        try {
            return Integer.parseInt(Settings.NOTIFY_MESSAGE_CALL_TIMEOUT.getValue());
        } catch (Exception e) {
            return DEFAULT_TIMEOUT;
        }
    }

    /**
     * Leaves everything unset, registers nothing and schedules no timer;
     * NullNotifyMessageCallResult relies on this.
     */
    public NotifyMessageCallResult() {}

    public NotifyMessageCallResult(final INotifyMessageCallback notifyMessageCallback) {

        super.init(notifyMessageCallback.getTransactionId());

        timeout = getTimeout();

        log.info("Schedule NotifyMessageCallResult timer: " + timeout);


        this.notifyMessageCallback = notifyMessageCallback;

        NotifyMessageCallTimerTask notifyMessageCallTimerTask = new NotifyMessageCallTimerTask(notifyMessageCallback, this);

        timer.schedule(notifyMessageCallTimerTask, new Date(new Date().getTime() + timeout));
        log.info("notifyMessageCallTimerTask scheduled: {}", new Date(notifyMessageCallTimerTask.scheduledExecutionTime()));

    }

    @Override
    public void onResult(TransferObject transferObject) {
        notifyMessageCallback.sendResponse(200);
        notifyMessageCallback.sendDeliveryNotification(InstantMessageState.IMDN_DELIVERED);
        super.close();
    }
}
