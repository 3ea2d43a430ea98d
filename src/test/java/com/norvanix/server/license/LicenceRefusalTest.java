/*
 * Runs the licence checks with no licence file under AppHome, and an activation against a local
 * licence server on a fixed port, expecting both to be refused.
 */
package com.norvanix.server.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvanix.media.stats.StatSamplerThread;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.license.activation.errors.ActivationFault;
import com.norvanix.server.license.manager.ILicenseManager;
import com.norvanix.server.license.manager.LicenseManager;

import java.io.File;

import licenseserver.LicenseServerStandIn;

import org.junit.Test;

/**
 * Without a licence file the licensed checks refuse with a licence message, and an activation is
 * refused by the licence server (reached through Activation.ACTIVATION_CONTROLLER on this machine).
 */
public class LicenceRefusalTest {

    /**
     * Shared by the controller address set in the static block and the licence server started in
     * the activation test.
     */
    private static final int LICENCE_SERVER_PORT = 20493;

    static {
        // Read once when Activation loads.
        System.setProperty("Activation.ACTIVATION_CONTROLLER", "http://127.0.0.1:" + LICENCE_SERVER_PORT + "/license/public");
        // AppHome falls back to the working directory only when no earlier code has set it.
        if (System.getProperty("com.norvanix.fms.AppHome") == null) {
            System.setProperty("com.norvanix.fms.AppHome", System.getProperty("user.dir"));
        }
    }

    @Test
    public void licensedChecksRefuseWithoutLicence() throws Exception {
        ILicenseManager manager = LicenseManager.getInstance();
        assertFalse(manager.isLicenseActivated());
        try {
            manager.check();
            fail("checked without a licence");
        } catch (LicenseCheckException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("No valid license found"));
        }
        try {
            // isCallsAllowed throws LicenseCheckException rather than returning false.
            manager.isCallsAllowed(1);
            fail("calls allowed without a licence");
        } catch (LicenseCheckException expected) {
            // refused
        }
        try {
            // Getting the statistics sampler also depends on the licence, and is refused with an
            // IllegalStateException that carries the same message.
            StatSamplerThread.getInstance();
            fail("statistics started without a licence");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("No valid license found"));
        }
    }

    @Test
    public void activationIsRefusedByTheLicenceServer() throws Exception {
        LicenseServerStandIn licenceServer = new LicenseServerStandIn(LICENCE_SERVER_PORT);
        // Started before the Activation object is created and stopped in finally, so the port is
        // freed even when the test fails.
        licenceServer.start();
        try {
            // The activation request goes to the controller address set in the static block.
            new Activation("11111111-2222-3333-4444-555555555555", "test-hardware-id").activate();
            fail("activated");
        } catch (ActivationFault expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Activation failure: Refused"));
        } finally {
            licenceServer.stop();
        }
        // A refused activation must leave no licence file under conf/ of AppHome.
        assertFalse(new File(System.getProperty("com.norvanix.fms.AppHome"), "conf/norvanix.license").exists());
    }
}
