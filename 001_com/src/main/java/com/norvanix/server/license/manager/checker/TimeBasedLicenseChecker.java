package com.norvanix.server.license.manager.checker;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.license.manager.checker.impl.AbstractLicenseChecker;
import com.norvanix.server.license.manager.checker.impl.TimeSyncThread;
import com.norvanix.server.license.manager.exception.LicensePeriodIsExpired;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This abstract class implements checking dependent on the time</p>
 */
public abstract class TimeBasedLicenseChecker extends AbstractLicenseChecker {

    private static Logger logger = LoggerFactory.getLogger("norvanix_license.TimeBasedLicenseChecker");

    /**
     * <p>This thread is used for updating the time from NTP server</p>
     */
    protected TimeSyncThread thread;

    /**
     * <p>Initializes a new instance of thread for updating NTP time</p>
     */
    protected TimeBasedLicenseChecker() {
        logger.debug("new AbstractTimeBasedLicenseChecker");
        // Every subclass instance starts its own NTP sync thread at construction, so terminate()
        // must be called to stop it.
        thread = new TimeSyncThread("NTPSyncThread");
        thread.start();
    }

    /**
     * <p>Checks the license data</p>
     *
     * @throws LicenseCheckException if the license period is expired
     */
    @Override
    public void check() throws LicenseCheckException {
        logger.debug("check activationData:\n"+activationData);
        Date expirationDate = activationData.getExpirationDate();

        // With no expiration date, the license never expires by time.
        if (expirationDate != null) {
            // The license counts as expired if the expiration date is before either the local
            // clock or the NTP time, so moving the local clock back does not extend it.
            if ((expirationDate.before(new Date())) || (expirationDate.before(thread.getCurrentDate()))) {
                throw new LicensePeriodIsExpired("License period is expired " + new Date() + " " + expirationDate + " " + thread.getCurrentDate());
            }
        }
    }


    /**
     * <p>The call of this method is a signal that the time-based checker should stop updating the time from NTP server</p>
     */
    @Override
    public void terminate() {
        logger.debug("terminate");
        // This guard covers a thread that was never created.
        if (thread != null) {
            thread.terminate();
        }
    }

    /**
     * Time-based licenses do not track update expiry here, and subclasses repeat this result.
     */
    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        return false;
    }
}
