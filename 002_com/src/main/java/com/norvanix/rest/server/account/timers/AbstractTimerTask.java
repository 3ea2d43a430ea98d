/*
 * Base for timed account state changes: when a java.util.Timer fires the task, run calls the
 * subclass's changeState on the held account.
 */
package com.norvanix.rest.server.account.timers;

import com.norvanix.rest.server.account.Account;

import java.util.TimerTask;

public abstract class AbstractTimerTask extends TimerTask {
    protected Account account;

    public AbstractTimerTask(Account account) {
        this.account = account;
    }

    public abstract void changeState();

    public void run() {
        changeState();
    }
}
