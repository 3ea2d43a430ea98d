/*
 * Runs a background loop that sleeps for the KEEP_ALIVE_SERVER interval and then asks the
 * SessionManager singleton to send keep-alives. It repeats until the thread is interrupted.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.session.SessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically triggers keep-alive handling for RTMFP sessions.
 */
public class RtmfpKeepAliveThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger("KeepAliveManager");

    public void run() {
        int ms = Settings.KEEP_ALIVE_SERVER.getValue();
        // Intervals below 2000 ms are raised to 2000. For example, a setting of 500 still sleeps
        // 2000 ms per cycle.
        if(ms < 2000) {
            ms = 2000;
        }
        LOG.info("Start keepAlive thread "+getName());
        while(true) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("keepAlive cycle");
            }
                try {
                    // Because the sleep comes first, the first keep-alive goes out one full
                    // interval after the thread starts.
                    sleep(ms);
                    SessionManager.getInstance().sendKeepAlive();
                } catch (InterruptedException ex) {
                    LOG.info("KeepAliveManager interrupted");
                    break;
                } catch (Exception e) {
                    LOG.error("Error in KeepAliveManager", e);
                }
        }
    }

}
