package com.norvanix.server.license.manager.checker.impl;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows every feature, call and connect, and never fails its check; each method only logs, and
 * init and terminate hold no resources.
 */
public class SimpleLicenseChecker extends AbstractLicenseChecker {
    private static Logger logger = LoggerFactory.getLogger("norvanix_license." + SimpleLicenseChecker.class.getSimpleName());

    /**
     * The name is only logged, so no activation data is needed and a null name is accepted.
     */
    @Override
    public boolean isFeatureAllowed(String featureName){
        logger.debug("isFeatureAllowed " + featureName);
        return true;
    }

    @Override
    public boolean isCallsAllowed(int currentConcurrentCallsCount)  {
        logger.debug("isCallsAllowed " + currentConcurrentCallsCount);
        return true;
    }

    @Override
    public boolean isConnectsAllowed(int currentConcurrentConnectsCount)  {
        logger.debug("isConnectsAllowed " + currentConcurrentConnectsCount);
        return true;
    }

    @Override
    public void init() {
        logger.debug("init");
    }

    /**
     * Never throws, so a license handled by this checker does not expire, whatever the activation
     * data says.
     */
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
