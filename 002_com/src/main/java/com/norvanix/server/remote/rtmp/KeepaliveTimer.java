/*
 * Runs the shared subscriber registry's keepalive check in a loop, sleeping ten seconds before
 * each check. An interrupt during the sleep ends the thread. Any other failure is logged and the
 * loop goes on, so one failed check does not stop the later ones.
 */
package com.norvanix.server.remote.rtmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon thread that has the subscriber registry check the keepalives every ten seconds.
 */
public class KeepaliveTimer extends Thread {

    private static final Logger log = LoggerFactory.getLogger(KeepaliveTimer.class);
    private static final long INTERVAL_MS = 10000L;

    public KeepaliveTimer() {
        super("RTMP-Keepalive");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(INTERVAL_MS);
                RtmpSubscriberRegistry.getInstance().checkKeepalives();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("Keepalive check failed", e);
            }
        }
    }
}
