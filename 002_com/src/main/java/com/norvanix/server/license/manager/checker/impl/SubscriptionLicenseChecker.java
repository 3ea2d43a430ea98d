package com.norvanix.server.license.manager.checker.impl;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.license.subscription.SubscriptionMonitor;
import com.norvanix.server.license.manager.exception.LicensePeriodIsExpired;
import com.norvanix.server.license.manager.exception.SubscriptionLicenseCanceled;
import com.norvanix.server.license.manager.exception.SubscriptionLicenseSuspended;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the license state to a SubscriptionMonitor that init creates from the activation data and
 * starts. check reads the monitor's current state and turns the suspended, expired, canceled and
 * error states into exceptions. Features, calls and connects are always allowed. Calls must run
 * setActivationData, then init, then check; check before init or after terminate finds no monitor
 * and throws a NullPointerException.
 */
public class SubscriptionLicenseChecker extends AbstractLicenseChecker {
    private static Logger logger = LoggerFactory.getLogger("norvanix_license." + SubscriptionLicenseChecker.class.getSimpleName());
    private SubscriptionMonitor subscriptionMonitor;
    @Override
    public void init() {
        logger.debug("init");
        // The monitor is built from activationData as it stands now, so the data must be set
        // before this call.
        subscriptionMonitor = new SubscriptionMonitor(activationData);
        subscriptionMonitor.start();
    }

    @Override
    public boolean isFeatureAllowed(String featureName) {
        logger.debug("isFeatureAllowed " + featureName);
        return true;
    }

    @Override
    public boolean isCallsAllowed(int currentConcurrentCallsCount) {
        logger.debug("isCallsAllowed " + currentConcurrentCallsCount);
        return true;
    }

    @Override
    public boolean isConnectsAllowed(int currentConcurrentConnectsCount) {
        logger.debug("isConnectsAllowed " + currentConcurrentConnectsCount);
        return true;
    }

    @Override
    public void check() throws LicenseCheckException {
        // The state is read once so every comparison below sees the same value; any state other
        // than the four tested falls through, and the check passes.
        final SubscriptionMonitor.SubscriptionState state = subscriptionMonitor.getState();
        logger.debug("check " + state);
        if(state == SubscriptionMonitor.SubscriptionState.suspended) {
            throw new SubscriptionLicenseSuspended();
        } else     if(state == SubscriptionMonitor.SubscriptionState.expired) {
            throw new LicensePeriodIsExpired();
        } else     if(state == SubscriptionMonitor.SubscriptionState.canceled) {
            throw new SubscriptionLicenseCanceled();
        } else     if(state == SubscriptionMonitor.SubscriptionState.error) {
            throw new LicenseCheckException();
        }
    }

    @Override
    public void terminate() {
        logger.debug("terminate " + subscriptionMonitor);
        // Clearing the field makes a second terminate a no-op.
        if(subscriptionMonitor != null) {
            subscriptionMonitor.terminate();
            subscriptionMonitor = null;
        }
    }

    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
