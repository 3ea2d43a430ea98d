/*
 * Walks the license manager through its lifecycle once: it obtains the shared manager, activates
 * it with a key, calls check ten times with a one-second pause between calls, then deactivates.
 * Each caught exception is logged or printed, and the run moves on to the next step.
 */
package com.norvanix.server.license.manager.demo;

import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.commons.api.license.exception.DeactivationException;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.license.manager.ILicenseManager;
import com.norvanix.server.license.manager.LicenseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerDemo {
    private static Logger log = LoggerFactory.getLogger("norvanix_license.LicenseManagerTest");

    public static void runDemo(String[] args) {


        ILicenseManager manager = null;
        try {
            manager = LicenseManager.getInstance();
        } catch (Exception e) {
            log.error("Can't init manger");
        }
        String licenseKey = "";

        try {
            manager.activate(licenseKey);
        } catch (ActivationException e) {
            log.info("Can't activate", e);
        }

        for (int i = 0; i < 10; i++) {


            try {
                // A failed check only prints its stack trace, so the loop keeps going and all ten
                // checks run, taking about ten seconds in total.
                manager.check();
            } catch (LicenseCheckException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        try {
            manager.deactivate();
        } catch (DeactivationException e) {
            log.info("Can't deactivate license");
        }
    }
}
