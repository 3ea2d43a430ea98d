package com.norvanix.server.license.subscription;

import com.norvanix.server.license.Activation;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.activation.ActivationResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background thread that asks the licence server (Activation.ping) for the state of a subscription
 * licence at a fixed interval. The state is "error" until the server has answered, and whenever
 * the server can not be reached or answers with an error or an unknown state.
 */
public class SubscriptionMonitor implements Runnable {
    private static Logger logger = LoggerFactory.getLogger("norvanix_license." + SubscriptionMonitor.class.getSimpleName());

    public enum SubscriptionState {
        active, suspended, expired, canceled, error
    }

    /**
     * One hour between pings unless SubscriptionMonitor.CHECK_INTERVAL (ms) says otherwise.
     */
    private static final long checkInterval = Long.getLong("SubscriptionMonitor.CHECK_INTERVAL", 60 * 60 * 1000L);

    private final ActivationData activationData;
    /**
     * The field is volatile so threads calling getState see the value written by the monitor
     * thread.
     */
    private volatile SubscriptionState state = SubscriptionState.error;
    private volatile boolean terminated = false;
    private final Thread thread;

    public SubscriptionMonitor(ActivationData activationData) {
        this.activationData = activationData;
        // The thread is a daemon, so it does not keep the JVM alive. It only runs once start() is
        // called.
        thread = new Thread(this, "SubscriptionMonitor");
        thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    public SubscriptionState getState() {
        return state;
    }

    public void terminate() {
        terminated = true;
        thread.interrupt();
    }

    @Override
    public void run() {
        while (!terminated) {
            // The first poll runs at once on start, before the first sleep.
            state = poll();
            logger.debug("subscription state " + state);
            try {
                // checkInterval comes from Long.getLong, so a non-numeric property falls back to
                // one hour. An interrupt during a poll makes this sleep return at once, and the
                // flag then ends the loop.
                Thread.sleep(checkInterval);
            } catch (InterruptedException e) {
                // terminate() interrupts the sleep
            }
        }
    }

    private SubscriptionState poll() {
        try {
            ActivationResponse response = ActivationResponse.parse(
                    Activation.ping(activationData.getLicenseNumber(), activationData.getHardwareId()));
            // An OK status with no result still counts as error.
            if (!"OK".equals(response.getStatus()) || response.getResult() == null) {
                logger.error("Subscription check failed: " + response);
                return SubscriptionState.error;
            }
            // The answer is trimmed and lower-cased, so "Active " maps to active. An unknown word
            // makes valueOf throw, which the catch below turns into error.
            return SubscriptionState.valueOf(response.getResult().trim().toLowerCase());
        } catch (Exception e) {
            logger.error("Subscription check failed", e);
            return SubscriptionState.error;
        }
    }
}
