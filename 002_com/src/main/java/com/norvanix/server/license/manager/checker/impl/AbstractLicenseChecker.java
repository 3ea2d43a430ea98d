/*
 * Base for the license checkers. It holds the activation data that subclasses read, and callers
 * must set it with setActivationData before init, check or any feature lookup, since nothing here
 * guards a null. Subclasses supply init and terminate, and updates are reported as never expired
 * unless overridden.
 */
package com.norvanix.server.license.manager.checker.impl;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.manager.checker.LicenseChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicenseChecker implements LicenseChecker {
    private static Logger logger = LoggerFactory.getLogger("norvanix_license." + AbstractLicenseChecker.class.getSimpleName());
    protected ActivationData activationData;

    public void setActivationData(ActivationData activationData) {
        this.activationData = activationData;
    }

    abstract public void init();

    @Override
    abstract public void check() throws LicenseCheckException;

    protected boolean checkFeature(String featureName) {
        if(logger.isDebugEnabled()) {
            logger.debug("checkFeature " + featureName + " activationData:\n"  + activationData);
        }
        // Only the lower-cased name is looked up, so "Recording" matches only a stored
        // "recording"; a null name throws.
        if(!activationData.getFeatures().contains(featureName.toLowerCase())) {
            return false;
        } else {
            return true;
        }
    }

    public ActivationData getActivationData() {
        return activationData;
    }

    abstract public void terminate();

    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
