/*
 * Keeps a fixed table of even-numbered media ports between the configured bounds and hands them
 * out marked busy. A port is handed out only if it is not busy and a UDP socket can currently be
 * opened on it. Releasing a port only schedules a check. A timer runs audit at the configured
 * interval, and a scheduled port that stays unbound through enough passes goes back to the pool.
 * All table access goes through methods synchronized on the single instance, which getInstance
 * creates lazily.
 */
package com.norvanix.media;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.PortsBusyException;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manage server ports capacity and allocation,
 * and perform regular audit for ports that are busy but not bound
 *
 */
public class MediaPortsManager {
    private static final Logger LOG = LoggerFactory.getLogger("MediaPortsManager");
    private static MediaPortsManager instance;
    /**
     * Keyed by port number; entries are created once in the constructor and never added or removed
     * afterwards.
     */
    private Map<Integer,MediaPort> ports = new HashMap<>();
    private int fromPort = Settings.MEDIA_PORT_FROM.getValue();
    private int toPort = Settings.MEDIA_PORT_TO.getValue();

    private Timer auditTimer;

    private MediaPortsManager() {
        // An odd lower bound is raised to the next even number and ports advance by 2, so bounds
        // 31001 and 31010 give 31002, 31004, 31006, 31008 and 31010.
        if (fromPort % 2 != 0) {
            fromPort++;
        }
        for (int port = fromPort; port <= toPort; port+=2 ) {
            ports.put(port,new MediaPort(port));
        }
        auditTimer = new Timer("Norvanix-MediaPortsManager-Timer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task reaches the manager through the static instance field, which
                // getInstance sets once this constructor returns. Exceptions are caught here
                // because an uncaught one would end the Timer thread and stop all later audits.
                try {
                    instance.audit();
                } catch (Exception ex) {
                    LOG.error("Audit error", ex);
                }
            }
        };
        // The first audit runs after 10 seconds, then at a fixed rate given in milliseconds by the
        // auditor interval setting.
        auditTimer.scheduleAtFixedRate(task,10000,
                Settings.MEDIA_PORTS_AUDITOR_INTERVAL.getValue());
    }

    /**
     * Returns list of all busy ports
     */
    public synchronized List<Integer> getBusyPorts() {
        List<Integer> busyPorts = new ArrayList<>();
        // Scans the whole table; the list comes out in HashMap order, not sorted.
        for (MediaPort mp : ports.values()) {
            if (mp.busy) {
                busyPorts.add(mp.getPort());
            }
        }
        return busyPorts;
    }

    /**
     * Returns port that can be bound
     */
    public synchronized int acquirePort() throws PortsBusyException {
        // HashMap order decides which free port is picked. isBound opens and closes a test socket
        // for each candidate, so a port held elsewhere is skipped but stays not busy.
        for (MediaPort port : ports.values()) {
            if (!port.busy && !port.isBound()) {
                port.setBusy(true);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getMediaPort " + port.getPort());
                }
                return port.getPort();
            }
        }
        // Reached when every port is busy or bound.
        throw new PortsBusyException("All media ports are busy");
    }

    /**
     * Schedules the port with the given number for release by the audit
     */
    public synchronized void releasePort(int port) {
        // Unknown port numbers are ignored. The port stays busy here, and only a later audit pass
        // clears it.
        MediaPort p = ports.get(port);
        if (p != null) {
            p.setScheduledCheck(true);
            if (LOG.isDebugEnabled()) {
                LOG.debug("freeMediaPort " + p.getPort());
            }
        }
    }

    /**
     * Runs periodic audit to ensure that really inactive ports are not taken,
     * and moves them back to pool to the be used again
     */
    public synchronized void audit() {
        Iterator<MediaPort> it = ports.values().iterator();
        int cnt = 0;
        int portsToCheck = 0;
        long start = System.currentTimeMillis();
        while (it.hasNext()) {
            MediaPort port = it.next();
            // A busy port that is scheduled but bound is skipped on this pass, and its attempt
            // count is left unchanged.
            if (port.isBusy()) {
                cnt++;
                if (port.isScheduledCheck() && !port.isBound()) {
                    portsToCheck++;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Audit busy but not bound " + port);
                    }
                    // incAuditAttempts returns the count before incrementing. With a maximum of 3,
                    // the port is freed on its fourth qualifying pass, when 3 is returned.
                    // resetAudit then clears busy, the schedule flag and the count together.
                    if (port.incAuditAttempts() >= Settings.MEDIA_PORTS_AUDITOR_MAX_ATTEMPTS.getValue()) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Free busy but not bound " + port);
                        }
                        port.resetAudit();
                    }
                }
            }
        }
        LOG.info("audit complete: total ports: " + ports.size()
                + " busy: " + cnt
                + " busy not bound: " + portsToCheck
                + " elapsed: " + (System.currentTimeMillis() - start));
    }

    static synchronized MediaPortsManager getInstance() {
        if (instance == null) {
            instance = new MediaPortsManager();
        }
        return instance;
    }
    
    class MediaPort {

        /**
         * Set by acquirePort; cleared only by resetAudit.
         */
        private boolean busy;
        private int auditAttempts = 0;
        private Integer port;
        public boolean isBusy() {
            return busy;
        }

        /**
         * Set by releasePort; audit considers only ports with this flag.
         */
        private boolean scheduledCheck;

        public void setBusy(boolean busy) {
            this.busy = busy;
        }

        public boolean isScheduledCheck() {
            return scheduledCheck;
        }

        public void setScheduledCheck(boolean scheduledCheck) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("scheduleCheck " + port);
            }
            this.scheduledCheck = scheduledCheck;
        }

        public Integer getPort() {
            return port;
        }

        public void setPort(Integer port) {
            this.port = port;
        }

        public MediaPort(Integer port) {
            this.port = port;
        }

        /**
         * Checks whether the port is already bound by trying to open a socket on it
         */
        public boolean isBound() {
            // Any SocketException while binding a UDP socket to this port on the wildcard address
            // counts as bound. A test socket that does open is closed at once, so the check leaves
            // nothing open.
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket(port);
            } catch (SocketException ex) {
                LOG.info("isBound " + port + " is BOUND");
                return true;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
            LOG.info("isBound " + port + " is not FREE");
            return false;
        }

        /**
         * Increments number of unsuccessful scan attempts and returns the previous value
         */
        public int incAuditAttempts() {
            // Post-increment, so the first call returns 0.
            int ret = auditAttempts++;
            if (LOG.isDebugEnabled()) {
                LOG.debug("incAuditAttempts " + port + "  result: " + ret);
            }
            return ret;
        }

        public void resetAudit() {
            auditAttempts = 0;
            scheduledCheck = false;
            busy = false;
        }

        @Override
        public String toString() {
            return "MediaPort{" +
                    "auditAttempts=" + auditAttempts +
                    ", port=" + port +
                    ", scheduledCheck=" + scheduledCheck +
                    '}';
        }
    }
}
