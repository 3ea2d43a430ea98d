package com.norvanix.server.license.manager.checker;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The license checker for trial version</p>
 */
public class TrialLicenseChecker extends TimeBasedLicenseChecker {

    /**
     * The logger name is shared by convention with the other license checkers, so log
     * configuration can target them all by a common prefix.
     */
    private static Logger logger = LoggerFactory.getLogger("norvanix_license.TrialLicenseChecker");

    /**
     * <p>The call of this method is a signal to do initialize itself</p>
     */
    @Override
    public void init() {
        logger.debug("init");


    }

    /**
     * <p>The call of this method is a signal to do allow itself the particular feature of the server</p>
     *
     * @return true if the feature is allowed; otherwise, false
     */
    @Override
    public boolean isFeatureAllowed(String featureName) {
        logger.debug("isFeatureAllowed");
        // The trial checker allows every feature whatever name is passed; only the expiration date
        // checked in the parent class limits a trial.
        return true;
    }

    /**
     * <p>The call of this method is a signal that the server is going to handle concurrent calls</p>
     *
     * @return true if the server can handle concurrent calls; otherwise, false
     */
    @Override
    public boolean isCallsAllowed(int modemBandwidth) {
        logger.debug("isCallsAllowed");
        // Bandwidth is ignored, so a trial never limits concurrent calls.
        return true;
    }

    /**
     * <p>The call of this method is a signal that the server is going to handle concurrent connections</p>
     *
     * @return true if the server can handle concurrent connections; otherwise, false
     */
    @Override
    public boolean isConnectsAllowed(int connectCounter) {
        // The counter is logged but never compared, so a trial has no connection limit.
        logger.debug("isConnectsAllowed "+ connectCounter);
        return true;
    }

    /**
     * A trial never reports updates as expired.
     */
    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
