package com.norvanix.server.license.manager.checker.impl;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows every feature, call and connect. Its only restriction is the expiration check inherited
 * from AbstractTimeBasedLicenseChecker, whose constructor starts the time sync thread that
 * terminate stops.
 */
public class TrialLicenseChecker extends AbstractTimeBasedLicenseChecker {
    private static Logger logger = LoggerFactory.getLogger("norvanix_license." + TrialLicenseChecker.class.getSimpleName());

    /**
     * Needs no setup, since the time thread already runs from construction.
     */
    @Override
    public void init() {
        logger.debug("init");
    }

    @Override
    public boolean isFeatureAllowed(String featureName) {
        logger.debug("isFeatureAllowed");
        return true;
    }

    @Override
    public boolean isCallsAllowed(int currentConcurrentCallsCount) {
        logger.debug("isCallsAllowed");
        return true;
    }

    @Override
    public boolean isConnectsAllowed(int currentConcurrentConnectsCount) {
        logger.debug("isConnectsAllowed " + currentConcurrentConnectsCount);
        return true;
    }

    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
