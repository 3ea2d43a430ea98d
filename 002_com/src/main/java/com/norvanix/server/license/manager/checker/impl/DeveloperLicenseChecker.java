package com.norvanix.server.license.manager.checker.impl;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grants every feature and every call but caps concurrent connections at the activation data's
 * maximum; expiry comes from the time-based parent.
 */
public class DeveloperLicenseChecker extends AbstractTimeBasedLicenseChecker {
    private static Logger logger = LoggerFactory.getLogger("norvanix_license." + DeveloperLicenseChecker.class.getSimpleName());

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
        if(logger.isDebugEnabled()) {
            logger.debug("isConnectsAllowed " + currentConcurrentConnectsCount + " activationData: " + activationData.getMaxConcurrentConnections());
        }
        // The cap counts the current connection: with a maximum of 5, a count of 4 allows one more
        // connect and a count of 5 refuses it, while a maximum of 0 refuses all; activationData
        // must already be set.
        if(currentConcurrentConnectsCount >= activationData.getMaxConcurrentConnections()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void init() {
        logger.debug("init");
    }

    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
