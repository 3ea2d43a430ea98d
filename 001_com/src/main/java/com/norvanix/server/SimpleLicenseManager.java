/*
 * Stub implementation of ILicenseManager. getActivationData returns a new ActivationData whose
 * license type is set to "simple". activate returns null; deactivate and check do nothing. All
 * five boolean queries return false: no license counts as activated, no feature, call count or
 * connect count is allowed, and updates are never reported expired. No method here throws any of
 * its declared exceptions.
 */
package com.norvanix.server;

import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.commons.api.license.exception.DeactivationException;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.manager.ILicenseManager;

/**
 * A do-nothing implementation of the {@link ILicenseManager} service.
 */
public class SimpleLicenseManager implements ILicenseManager {

    /**
     * Creates new instance of the {@link SimpleLicenseManager} object.
     *
     * @return simple license manager object
     */
    public static ILicenseManager create() {
        // Returns a new instance on each call; the class holds no state, so instances behave the
        // same.
        return new SimpleLicenseManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActivationData getActivationData() {
        ActivationData activationData = new ActivationData();
        activationData.setLicenseType("simple");
        return activationData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActivationData activate(String token) throws ActivationException {
        // The token is ignored, and callers receive null rather than activation data.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivate() throws DeactivationException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLicenseActivated() {
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void check() throws LicenseCheckException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFeatureAllowed(String featureName) throws LicenseCheckException {
        // The feature name is ignored, so every feature is refused.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCallsAllowed(int callsCount) throws LicenseCheckException {
        // The count is ignored, so any value, including zero, is refused.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConnectsAllowed(int connectsCount) throws LicenseCheckException {
        // The count is ignored here too, so any connect count is refused.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
