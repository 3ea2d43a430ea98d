package com.norvanix.server.license.manager.checker.impl;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limits concurrent calls to a number parsed from the activation data in init, and allows a
 * feature only when the activation data lists it. Connects are always allowed, and check and
 * terminate only log.
 */
public class ScLicenseChecker extends AbstractLicenseChecker {
    private static Logger logger = LoggerFactory.getLogger("norvanix_license." + ScLicenseChecker.class.getSimpleName());
    /**
     * Stays 0 until init parses a value, and also after a failed parse.
     */
    private int maxCalls = 0;
    @Override
    public void init() {
        logger.debug("init");
        try {
            maxCalls = Integer.parseInt(activationData.getLicenseSc());
        } catch(Exception e) {
            logger.error("Can't parse license sc");
        }
    }

    @Override
    public boolean isFeatureAllowed(String featureName) {
        if(logger.isDebugEnabled()) {
            logger.debug("isFeatureAllowed " + featureName);
        }
        boolean res = checkFeature(featureName);
        logger.debug("isFeatureAllowed " + res);
        return res;
    }

    @Override
    public boolean isCallsAllowed(int currentConcurrentCallsCount) {
        logger.debug("isCallsAllowed " + currentConcurrentCallsCount);
        // Equality passes: with maxCalls 10, a count of 10 is allowed and 11 is refused; with
        // maxCalls 0, only counts of 0 or less pass.
        if(currentConcurrentCallsCount > maxCalls) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isConnectsAllowed(int currentConcurrentConnectsCount) {
        logger.debug("isConnectsAllowed " + currentConcurrentConnectsCount);
        return true;
    }

    @Override
    public void check() throws LicenseCheckException {
        logger.debug("check");
    }

    @Override
    public void terminate() {
        logger.debug("terminate");
    }

    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
