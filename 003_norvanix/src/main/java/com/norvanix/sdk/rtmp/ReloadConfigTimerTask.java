/*
 * Re-reads the plug-in configuration on each timer tick, logging any failure instead of letting it
 * escape.
 */
package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.softphone.Logger;

import java.util.TimerTask;

/**
 * Reloads the plug-in configuration file each time the timer fires.
 */
public class ReloadConfigTimerTask extends TimerTask {

    private final IConfig config;

    public ReloadConfigTimerTask(IConfig config) {
        this.config = config;
    }

    @Override
    public void run() {
        try {
            config.reloadConfig();
        } catch (Exception e) {
            // Catching here keeps the Timer alive: an exception thrown out of a TimerTask ends the
            // timer thread and every later reload.
            Logger.logger.error("Error during reload of norvanix.properties", e);
        }
    }
}
