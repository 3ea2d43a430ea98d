/*
 * Limits call setup rate per address using one node-wide counter and per-subnet counters that the
 * singleton's constructor builds once from Settings. isAllowed strips the port, charges the node
 * counter, then charges each configured subnet that contains the address. A CpsCounter turns its
 * calls since lastCheckTime into calls per second. When the node counter closes a window, its
 * listener stores that rate, and getCps returns it for up to three seconds.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpsLimit {

    private static Logger log = LoggerFactory.getLogger("_com.norvanix.sip.call.CPSLimit");
    private final Long interval;
    private final CpsCounter nodeCounter;
    /**
     * Written by whichever thread closes a node window and read by getCps; volatile makes each new
     * sample visible across threads.
     */
    private volatile CpsSample cpsSample = null;
    /**
     * Filled only in the constructor. Only the node counter gets a listener, so client windows
     * never update cpsSample.
     */
    private HashMap<SubnetUtils, CpsCounter> clientCounters = new HashMap<>();

    private static final CpsLimit instance = new CpsLimit();

    private CpsLimit() {
        this.interval = Settings.CPS_INTERVAL.getValue();
        this.nodeCounter = new CpsCounter(Settings.CPS_NODE.getValue().intValue());
        this.nodeCounter.setListener(new CpsSampleListener());

        String cps = Settings.CPS_CLIENT.getValue();
        if (!Strings.isNullOrEmpty(cps)) {
            cps = cps.trim();
            String[] subnets = cps.split(",");
            for (String c : subnets) {
                try {
                    String[] ss = c.split(":");
                    if (ss.length == 2) {
                        SubnetUtils su;
                        try {
                            su = new SubnetUtils(ss[0]);
                        } catch (IllegalArgumentException e) {
                            su = new SubnetUtils(ss[0] + "/32");
                        }
                        su.setInclusiveHostCount(true);
                        int limit = Integer.parseInt(ss[1]);
                        clientCounters.put(su, new CpsCounter(limit));
                    }
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("cpsClients: " + clientCounters);
            }
        }
    }

    public static CpsLimit getInstance() {
        return instance;
    }

    public boolean isAllowed(String clientIp) {
        clientIp = stripPort(clientIp);

        // Node first, short-circuiting: a call the node rejects charges no client counter, but a
        // call a client counter rejects has already been counted by the node.
        if (!isNodeAllowed(clientIp)) {
            return false;
        }
        if (!isClientAllowed(clientIp)) {
            return false;
        }
        return true;

    }

    private boolean isClientAllowed(String clientIp) {
        boolean allowed = true;

        // Addresses in no configured subnet are allowed. Matching counters are charged in HashMap
        // order until one rejects, so any later matching counters miss that call.
        for (SubnetUtils su : clientCounters.keySet()) {
            if (log.isTraceEnabled()) {
                log.trace("isAllowed su: " + su.getInfo() + " clientIp: " + clientIp);
            }
            if (su.getInfo().isInRange(clientIp)) {
                if (log.isTraceEnabled()) {
                    log.trace("ip in range: " + clientIp + " su: " + su.getInfo());
                }
                CpsCounter counter = clientCounters.get(su);
                allowed = counter.allow(clientIp);
                if (!allowed) {
                    break;
                }
            }
        }
        return allowed;
    }

    private boolean isNodeAllowed(String clientIp) {
        return nodeCounter.allow(clientIp);
    }

    private void updateNodeValue(double value) {
        if (log.isDebugEnabled()) {
            log.debug("updateCPSNodeValue " + value);
        }
        this.cpsSample = new CpsSample(value);
    }

    // Takes the text between the first character and the first colon
    private String stripPort(String s) {
        int colonPos = s.indexOf(":");
        if (colonPos != -1) {
            s = s.substring(1, colonPos);
        }
        return s;
    }

    /**
     * A result of 0 means either no node window has closed yet or the last one closed more than
     * 3000 ms ago.
     */
    public double getCps() {
        if (this.cpsSample != null && !cpsSample.isStale()) {
            return this.cpsSample.getValue();
        } else {
            return 0;
        }
    }

    class CpsSample {
        private double value;
        private long timestamp;

        public CpsSample(double value) {
            this.value = value;
            timestamp = System.currentTimeMillis();
        }

        public boolean isStale() {
            return (System.currentTimeMillis() - CpsLimit.this.cpsSample.getTimestamp()) > 3000;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Calls accumulate within a window, rejected ones included, until a call at least interval
     * milliseconds after lastCheckTime closes it.
     */
    class CpsCounter {
        long lastCheckTime, lastCallTime;
        int calls = 0;
        int limit = 0;
        CpsSampleListener listener;

        public void setListener(CpsSampleListener c) {
            listener = c;
        }

        public CpsCounter(int limit) {
            lastCheckTime = new Date().getTime();
            this.limit = limit;
        }

        private void reset() {
            // The next window starts at the call that closed this one and does not count that
            // call.
            lastCheckTime = lastCallTime;
            calls = 0;
        }

        private synchronized boolean allow(String clientIp) {
            boolean isAllowed = true;

            lastCallTime = System.currentTimeMillis();
            calls++;

            long tDiff = lastCallTime - lastCheckTime;
            log.debug("cps allow clientIp: " + clientIp + " this.lastCheckTime: " + lastCheckTime + " this.calls: " + calls + " timeDifference: " + tDiff + " thisLimit: " + limit);
            double rate = calcRate(tDiff);
            // Window end: the rate is published and the counter reset whether or not the call is
            // rejected. With limit 10 and interval 5000, a 51st call at 5000 ms gives 51 / 5 =
            // 10.2, so it is rejected and the next window starts empty.
            if (tDiff >= interval) {

                if (listener != null) {
                    listener.onUpdate(rate);
                }

                if (exceedsLimit(rate)) {
                    log.warn("[within interval] Calls per second limit " + limit + " has been exceeded for client: " + clientIp);
                    reset();
                    isAllowed = false;
                } else {
                    reset();
                }
            } else if (exceedsLimit(rate)) {
                log.warn("[out of interval] Calls per second limit " + limit + " has been exceeded for client: " + clientIp);
                isAllowed = false;
            }

            return isAllowed;
        }

        private float calcRate(long tDiff) {
            float t = tDiff / 1000f;
            // Elapsed time under one second counts as one second, which avoids division by zero; 3
            // calls after 400 ms give 3.0, not 7.5.
            if (t < 1) {
                t = 1;
            }

            return (float) calls / t;
        }

        private boolean exceedsLimit(double rate) {
            return rate > limit;
        }

        public int getCalls() {
            return this.calls;
        }

        public String toString() {
            return "CPS{" +
                    "lastCheckTime=" + lastCheckTime +
                    ", calls=" + calls +
                    ", limit=" + limit +
                    '}';
        }
    }

    class CpsSampleListener {
        public void onUpdate(double value) {
            CpsLimit.this.updateNodeValue(value);
        }
    }
}
