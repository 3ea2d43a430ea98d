/*
 * Background thread that calls SessionManager.raiseSessions every 43 ms until it is interrupted.
 * Other exceptions are logged and the loop goes on.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.session.SessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically lets the session manager process its sessions
 */
public class RtmfpManagerThread extends Thread{
    private static final Logger LOG = LoggerFactory.getLogger("RTMFPManager");
    /**
     * Sleep between passes. The real period is 43 ms plus however long raiseSessions takes.
     */
    private static final int POLL_INTERVAL_MS = 43;

    public RtmfpManagerThread() {
    }

    public void run() {
        while (true) {
            try {
                sleep(RtmfpManagerThread.POLL_INTERVAL_MS);
                
                SessionManager.getInstance().raiseSessions();

            } catch (InterruptedException ex) {
                LOG.info("RTMFPManager interrupted");
                break;
            } catch (Exception e) {
                LOG.error("Error in RTMFPManager", e);
            }
        }
    }
}
