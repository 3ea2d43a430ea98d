package com.norvanix.server.license.manager.checker;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The license checker for developer version</p>
 */
public class DeveloperLicenseChecker extends TimeBasedLicenseChecker {

    private static Logger logger = LoggerFactory.getLogger("norvanix_license.DeveloperLicenseChecker");

    /**
     * <p>The call of this method is a signal to do allow itself the particular feature of the server</p>
     *
     * @return true if the feature is allowed; otherwise, false
     */
    @Override
    public boolean isFeatureAllowed(String feature) {
        // Every feature is allowed; the developer license differs from a trial only in its
        // connection limit.
        logger.debug("isFeatureAllowed "+feature);
        return true;
    }

    /**
     * <p>The call of this method is a signal that the server is going to handle concurrent calls</p>
     *
     * @return true if the server can handle concurrent calls; otherwise, false
     */
    @Override
    public boolean isCallsAllowed(int modemBandwidth) {
        // The bandwidth value is only logged, so calls are never limited.
        logger.debug("isCallsAllowed " + modemBandwidth);
        return true;
    }

    /**
     * <p>The call of this method is a signal that the server is going to handle concurrent connections</p>
     *
     * @return true if the server can handle concurrent connections; otherwise, false
     */
    @Override
    public boolean isConnectsAllowed(int connectionCounter) {
        // This guard avoids building the message and reading the activation data when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("isConnectsAllowed " + connectionCounter + " activationData: " + activationData.getMaxConcurrentConnections());
        }
        // The limit is exclusive: with a maximum of 10, counters 0 to 9 pass and 10 is refused.
        // activationData must be set before this is called.
        if (connectionCounter >= activationData.getMaxConcurrentConnections()) {
            return false;
        }
        return true;
    }

    /**
     * <p>The call of this method is a signal to do initialize itself</p>
     */
    @Override
    public void init() {
        logger.debug("init");
    }

    /**
     * Update expiry is never reported for developer licenses.
     */
    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
