/*
 * Adds the activation lifecycle to the LicenseChecker queries: activate with a code and get back
 * the resulting ActivationData, deactivate, and ask whether a license is in place.
 */
package com.norvanix.server.license.manager;

import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.commons.api.license.exception.DeactivationException;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.manager.checker.LicenseChecker;

public interface ILicenseManager extends LicenseChecker {
    /**
     * Returns ActivationData if license was activated
     */
    ActivationData getActivationData();

    ActivationData activate(String activationCode) throws ActivationException;

    void deactivate() throws DeactivationException;

    /**
     * LicenseManager answers this from the license file's existence alone.
     */
    boolean isLicenseActivated();
}
