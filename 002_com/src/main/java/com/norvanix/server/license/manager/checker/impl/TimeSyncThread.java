/*
 * Keeps the date that AbstractTimeBasedLicenseChecker compares with the license expiration,
 * refreshed by a background loop. Each cycle stores a time from an NTP query, then checks that a
 * marker file's modification time has not jumped ahead by more than a set limit, then sleeps. A
 * failed marker check replaces the date with a far-future value and ends the loop. The date
 * accessors are synchronized for readers on other threads.
 */
package com.norvanix.server.license.manager.checker.impl;

import com.norvanix.server.license.manager.LicenseManager;
import com.norvanix.server.license.manager.exception.MonotonicCheckFailed;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSyncThread extends Thread {
    static {
            // Both limits are in milliseconds: one hour between cycles, and one day as the largest
            // allowed jump. The static fields below have no initializers, so these values stay.
            syncInterval = 60 * 60 * 1000;
        maxMonotonicDelta = 24 * 60 * 60 * 1000;
        logger = LoggerFactory.getLogger("norvanix_license." + TimeSyncThread.class.getSimpleName());
        String tsSyncI = System.getProperty("TimeSyncThread.NTP_CHECK_INTERVAL");
        if(tsSyncI != null) {
            try {
                // A non-numeric interval is ignored, and the one-hour default is kept.
                int s = Integer.parseInt(tsSyncI);
                syncInterval = s;
            } catch (Exception ex) {
                //ignore
            }
        }
        String mmD = System.getProperty("TimeSyncThread.MAX_MONOTONIC_DELTA");
        if(mmD != null) {
            // Unlike the interval, this value has no catch, so a non-numeric property makes class
            // initialization throw.
            maxMonotonicDelta = Integer.parseInt(mmD);
        }
        ntpServer = System.getProperty("TimeSyncThread.NTP_SERVER", "pool.ntp.org");
    }
    private boolean terminated = false;

    public synchronized Date getCurrentDate() {
        return currentDate;
    }

    public synchronized void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    private Date currentDate;

    private static String ntpServer;
    private static int syncInterval;
    private static int maxMonotonicDelta;
    private static Logger logger;
    private long previousModified;

    public TimeSyncThread(String name) {
        super(name);
        this.currentDate = new Date();
        previousModified = System.currentTimeMillis();
        logger.debug("new " + TimeSyncThread.class.getSimpleName() + " " + name + " currentDate " + currentDate + " previousModified: " + previousModified);
    }

    public void terminate() {
        logger.debug("terminate");
        terminated = true;
    }

    public void run() {

        logger.debug("run");
        while(!terminated) {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("cycle");
                }
                // An NTP failure is logged inside syncWithNtp and keeps the previous date, so the
                // cycle still goes on to the file check.
                syncWithNtp();
                /*
                verify monotonic
                 */
                try {
                    checkMonotonicTime();
                } catch (MonotonicCheckFailed monotonicCheckFailed) {
                    //expire
                    dropDateToExpiredValue();
                    // Returning ends the thread, so no later sync overwrites the far-future date.
                    return;
                }

                try {
                    // An interrupt only cuts the sleep short; terminate takes effect when the loop
                    // condition is next tested.
                    sleep(syncInterval);
                } catch (InterruptedException e) {
                    //nothing
                }

            } catch(Throwable t) {
                // An error thrown before the sleep skips it, so the next cycle starts at once.
                logger.error("Error in TimeSync", t);
            }
        }
    }

    private void dropDateToExpiredValue() {
        logger.info("dropDateToExpiredValue");
        try {
            currentDate = new SimpleDateFormat("yyyy.MM.dd").parse("3000.01.01");
        } catch (ParseException e) {
            logger.error("Can not parse exp date", e);
        }
    }

    private void syncWithNtp() {
        logger.debug("doSyncNTP");
        try {
            NTPUDPClient client = new NTPUDPClient();
            logger.debug("NTP sync from " + ntpServer);
            InetAddress inetAddress = InetAddress.getByName(ntpServer);
            TimeInfo timeInfo = client.getTime(inetAddress);

            client.close();
            synchronized (this) {
                Date d = new Date((long) timeInfo.getReturnTime());
                setCurrentDate(d);
                if(logger.isDebugEnabled()) {
                    logger.debug("NTP sync complete " + d);
                }
            }

        } catch (Exception ex) {
            logger.error("NTP error", ex);
        }
    }


    private void checkMonotonicTime() throws MonotonicCheckFailed {
        logger.debug("checkMonotonicTime");
        boolean res;
        File f = new File(LicenseManager.APP_HOME + "/lib/time.jar");
        res = f.exists();
        if(!res) {
            try {
                res = f.createNewFile();
            } catch (IOException e) {
                logger.error("Can not create new file - " + f.getName());
            }
        }
        // A marker file that is missing and cannot be created fails the check just like a jump.
        if(res) {

            /*
            verify monotonic jump
             */
            long l = f.lastModified();
            // With previousModified at 1,000,000 and a file time of 91,000,000, delta is
            // 90,000,000, which is above the default 86,400,000, so the check fails; a zero or
            // negative delta always passes.
            long delta = l - previousModified;
            if(delta > maxMonotonicDelta) {
                throw new MonotonicCheckFailed();
            } else {
                previousModified = l;

                /*
                set current time
                 */
                f.setLastModified(System.currentTimeMillis());
                if(logger.isDebugEnabled()) {
                    logger.debug("monotonic check complete " + previousModified);
                }
            }
        } else {
            throw new MonotonicCheckFailed();
        }
    }
}
