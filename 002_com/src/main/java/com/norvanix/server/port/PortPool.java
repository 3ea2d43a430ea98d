/*
 * Hands out port numbers from a fixed range. Each Port sits in the free list, the busy map, the
 * quarantine map, or the auditor's leaked list. allocate polls the free list, moves ports it finds
 * bound into quarantine and marks the chosen port busy; release moves a busy port into quarantine,
 * not straight back to the free list. A Timer-driven PortAuditor probes the quarantined ports.
 * Those that stay free long enough return to the free list, and those that stay bound are parked
 * as leaked until they free up again.
 */
package com.norvanix.server.port;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The port pool
 */
public class PortPool implements PortAllocator {

    private final Logger log;

    /**
     * Each collection has its own lock, and the methods here never hold two of these locks at the
     * same time.
     */
    private final Object freeLock = new Object();
    private final LinkedList<Port> freePorts = new LinkedList<Port>();

    private final Object busyLock = new Object();
    private final Map<Integer, Port> busyPorts = new HashMap<Integer, Port>();

    private final Object quarantineLock = new Object();
    private final Map<Integer, Port> quarantinePorts = new HashMap<Integer, Port>();

    private final Timer auditTimer;
    private final int maxAttempts;

    /**
     * Constructor
     *
     * @param from start port to generate, made even if odd
     * @param to the end port to generate
     * @param auditorIntervalMs period of time in milliseconds between two sequential audit runs of quarantined and leaked ports
     * @param maxAttempts number of successful checks a port has to exceed before it leaves quarantine
     * @param portName name of the port in the log
     */
    public PortPool(int from, int to, int auditorIntervalMs, int maxAttempts, String portName, int start, PortFactory portFactory) {
        // An odd start is raised by one, so 5001 becomes 5002. The range check runs after that, so
        // from 5001 to 5002 ends as 5002 >= 5002 and throws.
        if (from % 2 != 0) {
            from++;
        }
        if (from >= to) {
            throw new IllegalArgumentException("portFrom >= portTo");
        }
        this.log = LoggerFactory.getLogger(portName + "PortManager");

        // The end is exclusive and start is the step. From 6000 to 6006 with step 2 creates 6000,
        // 6002 and 6004, while step 1 creates all six ports. The step must be positive for the
        // loop to end.
        for (int i = from; i < to; i = i + start) {
            freePorts.add(portFactory.createPort(i));
        }

        this.maxAttempts = maxAttempts;
        this.auditTimer = new Timer("Norvanix-" + portName + "PortManager-Timer");
        // The first audit runs 10 seconds after construction, then every auditorIntervalMs at a
        // fixed rate.
        auditTimer.scheduleAtFixedRate(new PortAuditor(), 10000, auditorIntervalMs);
    }

    @Override
    public synchronized int allocate() throws PortAllocationException {
        Port freePort;
        synchronized (freeLock) {
            freePort = this.freePorts.poll();
        }
        // A port that probes as bound goes to quarantine instead of being handed out, and polling
        // continues. One call can therefore quarantine several ports before it finds a usable one
        // or empties the list.
        while (freePort != null && freePort.isBound()) {
            log.warn("Failed to allocate port " + freePort.getPort());
            synchronized (quarantineLock) {
                quarantinePorts.put(freePort.getPort(), freePort);
            }
            synchronized (freeLock) {
                freePort = this.freePorts.poll();
            }
        }
        if (freePort == null) {
            throw new PortAllocationException("No free ports available");
        }
        synchronized (busyLock) {
            this.busyPorts.put(freePort.getPort(), freePort);
        }
        if (log.isDebugEnabled()) {
            log.debug("Allocated port " + freePort.getPort());
        }
        return freePort.getPort();
    }

    @Override
    public synchronized void release(int port) {
        Port busyPort;
        synchronized (busyLock) {
            busyPort = this.busyPorts.remove(port);
        }
        if (busyPort != null) {
            synchronized (quarantineLock) {
                // A released port can be allocated again only after the auditor has seen it free
                // in more than maxAttempts consecutive audits.
                quarantinePorts.put(busyPort.getPort(), busyPort);
            }
            if (log.isDebugEnabled()) {
                log.debug("Freed port " + busyPort.getPort());
            }
        } else {
            // A number that is not busy, including a second release of the same number, is only
            // logged.
            log.warn("Port " + port + " doesn't exists");
        }
    }

    @Override
    public int getAvailableCount() {
        int freePoolSize;
        synchronized (freeLock) {
            freePoolSize = this.freePorts.size();
        }
        return freePoolSize;
    }

    @Override
    public int getUsedCount() {
        int busyPoolSize;
        synchronized (busyLock) {
            busyPoolSize = this.busyPorts.size();
        }
        return busyPoolSize;
    }

    @Override
    public int getTotalCount() {
        synchronized (quarantineLock) {
            return this.quarantinePorts.size();
        }
    }

    class PortAuditor extends TimerTask {

        /**
         * Unlike the other lists, which run clears first, this one is kept across runs, so a
         * leaked port stays here between audits.
         */
        private final List<Port> leakedPorts = new ArrayList<Port>();
        private final List<Port> quarantineSnapshot = new ArrayList<Port>(freePorts.size());
        private final List<Port> recoveredPorts = new ArrayList<Port>(freePorts.size());
        private final List<Port> newlyQuarantined = new ArrayList<Port>(freePorts.size());
        private final List<Port> releasedFromQuarantine = new ArrayList<Port>(freePorts.size());

        @Override
        public void run() {
            try {
                quarantineSnapshot.clear();
                recoveredPorts.clear();
                newlyQuarantined.clear();
                releasedFromQuarantine.clear();
                audit();
            } catch (Throwable e) {
                log.error("Audit error", e);
            }
        }

        private void audit() {
            int freeSize = 0;
            int busySize = 0;
            int quarantineSize = 0;
            int leakedSize = 0;
            synchronized (quarantineLock) {
                // Probing works on a copy taken under the lock, so the slow socket checks run
                // without the lock held.
                quarantineSnapshot.addAll(quarantinePorts.values());
            }
            if (log.isDebugEnabled()) {
                log.debug("Audit quarantine ports size " + quarantineSnapshot.size());
            }
            // go over quarantined ports
            for (Port p : quarantineSnapshot) {
                if (log.isDebugEnabled()) {
                    log.debug("Check quarantine: port " + p.toString());
                }
                // if port stays bound for too long move it from quarantine to leaked
                if (p.isStuck()) {
                    leakedPorts.add(p);
                    releasedFromQuarantine.add(p);
                    // if port has been free long enough return it back to the pool
                } else if (p.hasStableChecks(maxAttempts)) {
                    p.resetChecks();
                    recoveredPorts.add(p);
                    releasedFromQuarantine.add(p);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Audit leaked ports size " + leakedPorts.size());
            }
            // go over leaked ports
            for (Iterator<Port> iterator = leakedPorts.iterator(); iterator.hasNext(); ) {
                Port p = iterator.next();
                if (log.isDebugEnabled()) {
                    log.debug("Check leaked: port " + p.toString());
                }
                // if port is still bound, reset checks
                if (p.isStuck()) {
                    p.resetChecks();
                    // if port has been free long enough move it back to the quarantine
                } else if (p.hasStableChecks(maxAttempts)) {
                    p.resetChecks();
                    newlyQuarantined.add(p);
                    iterator.remove();
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Remove from quarantine " + Iterables.toString(releasedFromQuarantine));
                log.debug("Add to quarantine " + Iterables.toString(newlyQuarantined));
            }
            // sync remove/add ports from/to quarantine
            if (releasedFromQuarantine.size() > 0 || newlyQuarantined.size() > 0 || log.isDebugEnabled()) {
                synchronized (quarantineLock) {
                    for (Port p : releasedFromQuarantine) {
                        quarantinePorts.remove(p.getPort());
                    }
                    for (Port p : newlyQuarantined) {
                        quarantinePorts.put(p.getPort(), p);
                    }
                    quarantineSize = quarantinePorts.size();
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Add to free " + Iterables.toString(recoveredPorts));
            }
            // sync add recovered ports to the pool
            synchronized (freeLock) {
                for (Port p : recoveredPorts) {
                    freePorts.offer(p);
                }
                freeSize = freePorts.size();
            }
            if (log.isDebugEnabled()) {
                synchronized (busyLock) {
                    busySize = busyPorts.size();
                }
            }
            leakedSize = leakedPorts.size();
            if (log.isDebugEnabled()) {
                log.debug("Ports state, free: " + freeSize + " busy: " + busySize + " quarantine: " + quarantineSize + " leaked: " + leakedSize);
            }
        }
    }
}
