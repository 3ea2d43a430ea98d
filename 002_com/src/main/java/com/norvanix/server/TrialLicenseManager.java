/*
 * A license manager for trial mode. Its activation data reports type "trial", it never reports
 * itself activated, it denies every feature and call or connect request, and it does nothing on
 * check or deactivation.
 */
package com.norvanix.server;

import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.commons.api.license.exception.DeactivationException;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.manager.ILicenseManager;

public class TrialLicenseManager implements ILicenseManager {
    public static ILicenseManager create() {
        return new TrialLicenseManager();
    }

    @Override
    public ActivationData getActivationData() {
        ActivationData activationData = new ActivationData();
        activationData.setLicenseType("trial");
        return activationData;
    }

    @Override
    public ActivationData activate(String activationCode) throws ActivationException {
        // Returns null for any activation code and throws nothing.
        return null;
    }

    @Override
    public void deactivate() throws DeactivationException {

    }

    @Override
    public boolean isLicenseActivated() {
        return false;
    }

    @Override
    public void check() throws LicenseCheckException {

    }

    @Override
    public boolean isFeatureAllowed(String code) throws LicenseCheckException {
        return false;
    }

    @Override
    public boolean isCallsAllowed(int size) throws LicenseCheckException {
        // Returns false for any size, including zero.
        return false;
    }

    @Override
    public boolean isConnectsAllowed(int size) throws LicenseCheckException {
        return false;
    }

    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        // Always reports that updates are not expired.
        return false;
    }

}
