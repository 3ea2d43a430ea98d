package com.norvanix.server.license.manager.checker;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

/**
 * Contract for license enforcement. Every query may throw LicenseCheckException instead of
 * answering.
 */
public interface LicenseChecker {
    /**
     * Perform check
     * @throws com.norvanix.server.commons.api.license.exception.LicenseCheckException
     */
    void check() throws LicenseCheckException;

    /**
     * Returns if such feature is allowed by the license.
     * @param featureName
     */
    boolean isFeatureAllowed(String featureName) throws LicenseCheckException;

    /**
     * Returns if additional one call bursting is allowed.
     * @param currentConcurrentCallsCount current concurrent calls that are done through this norvanix server
     */
    boolean isCallsAllowed(int currentConcurrentCallsCount) throws LicenseCheckException;

    /**
     * Returns if additional one connect bursting is allowed.
     * @param currentConcurrentConnectsCount current concurrent WS connects that are done through this norvanix server
     */
    boolean isConnectsAllowed(int currentConcurrentConnectsCount) throws LicenseCheckException;

    /**
     * True means the license no longer covers updates. Every implementation shown returns false.
     */
    boolean isUpdatesExpired() throws LicenseCheckException;
}
