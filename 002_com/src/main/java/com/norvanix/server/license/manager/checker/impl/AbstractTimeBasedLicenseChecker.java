/*
 * Adds expiry checking against two clocks: the local clock and the date kept by a TimeSyncThread.
 * That thread starts as soon as the checker is constructed, before any activation data is set.
 * check passes only while the expiration date is not before either clock, and terminate stops the
 * thread.
 */
package com.norvanix.server.license.manager.checker.impl;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.license.manager.exception.LicensePeriodIsExpired;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTimeBasedLicenseChecker extends AbstractLicenseChecker {
    private static Logger logger = LoggerFactory.getLogger("norvanix_license.TimeBasedLicenseChecker");

    protected TimeSyncThread timeSyncThread;

    protected AbstractTimeBasedLicenseChecker() {
        logger.debug("new " + AbstractTimeBasedLicenseChecker.class.getSimpleName());
        timeSyncThread = new TimeSyncThread("NTPSyncThread");
        timeSyncThread.start();
    }

    @Override
    public void check() throws LicenseCheckException {
        logger.debug("check activationData:\n" + activationData);

        Date expirationDate = activationData.getExpirationDate();
        // A license without an expiration date never expires here.
        if(expirationDate != null) {
            Date curDate = new Date();
            // Either clock past the expiration date is enough, so when the thread's date is later
            // than the local clock, the thread's date decides.
            if (expirationDate.before(curDate) || expirationDate.before(timeSyncThread.getCurrentDate())) {
                throw new LicensePeriodIsExpired("License period is expired " + curDate + " " + expirationDate + " " + timeSyncThread.getCurrentDate());
            }
        }
    }

    @Override
    public void terminate() {
        logger.debug("terminate");
        if(timeSyncThread != null) {
            timeSyncThread.terminate();
        }
    }

    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
