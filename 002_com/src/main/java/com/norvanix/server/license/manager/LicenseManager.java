/*
 * Keeps the server's license state and answers license queries through a lazily created singleton.
 * The constructor resolves the application home; when the license file under conf/ exists, it
 * parses the file into activationData and builds a checker chosen by license type. activate()
 * deactivates any existing license, gets the hardware id and runs the activation. It then re-reads
 * the file, compares hardware ids and builds a new checker, and deactivate() undoes this. Feature,
 * call and connect queries all pass through checker(), which refuses when no checker exists and
 * otherwise runs the checker's general check first.
 */
package com.norvanix.server.license.manager;

import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.commons.api.license.exception.DeactivationException;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.license.Activation;
import com.norvanix.server.license.ExpiredUpdates;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.hardwareid.HardwareIdGenerator;
import com.norvanix.server.license.hardwareid.errors.HardwareIdException;
import com.norvanix.server.license.manager.checker.impl.AbstractLicenseChecker;
import com.norvanix.server.license.manager.checker.impl.DeveloperLicenseChecker;
import com.norvanix.server.license.manager.checker.impl.ScLicenseChecker;
import com.norvanix.server.license.manager.checker.impl.SimpleLicenseChecker;
import com.norvanix.server.license.manager.checker.impl.SubscriptionLicenseChecker;
import com.norvanix.server.license.manager.checker.impl.TrialLicenseChecker;
import com.norvanix.server.license.manager.exception.NoValidLicenseFound;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager implements ILicenseManager {

    private static Logger log = LoggerFactory.getLogger("norvanix_license.LicenseManager");

    /**
     * Single instance; it stays null if the constructor throws, so the next getInstance() call
     * tries again.
     */
    private static ILicenseManager licenseManager;

    /**
     * Written by the constructor and read by licensePath() on every call, so the license location
     * follows its current value.
     */
    public static String APP_HOME;
    private ActivationData activationData;

    AbstractLicenseChecker licenseChecker;

    public static synchronized ILicenseManager getInstance() throws Exception {
        log.debug("getInstance");

        if (licenseManager == null) {
            licenseManager = new LicenseManager();
        }
        log.debug("getInstance ret: " + licenseManager);
        return licenseManager;
    }

    private LicenseManager() throws Exception {
        // Example: -Dcom.norvanix.fms.AppHome=/opt/app puts the license at
        // /opt/app/conf/norvanix.license; without the property it is ./conf/norvanix.license,
        // relative to the working directory.
        APP_HOME = System.getProperty("com.norvanix.fms.AppHome");

        if (APP_HOME == null) {
            log.info("Use current working directory for 'com.norvanix.fms.AppHome'");
            APP_HOME = ".";
        }

        if (log.isDebugEnabled()) {
            log.debug("APP_HOME: " + APP_HOME);
        }

        // Init checker if a license file is present
        if (isLicenseActivated()) {
            // A file that is present but unreadable, unverifiable or of unknown type makes the
            // constructor throw, so getInstance() fails; the hardware id is compared only in
            // activate(), not here.
            initChecker();
        }
    }

    @Override
    public ActivationData activate(String activationCode) throws ActivationException {
        log.debug("activate " + activationCode);
        // Deactivating first terminates the old checker and clears activationData, so
        // initChecker() below parses the new file instead of reusing stale data.
        if (isLicenseActivated()) {
            try {
                log.debug("License is already activated. Trying to deactivate.");
                deactivate();
            } catch (DeactivationException e) {
                throw new ActivationException("Can't deactivate previously installed license ", e);
            }
        }

        String hardwareId;
        try {
            hardwareId = HardwareIdGenerator.generate();
        } catch (Exception e) {
            throw new ActivationException("Can't create hardwareId", e);
        }

        Activation activator = new Activation(activationCode, hardwareId);

        ActivationData activationData;
        try {
            // The returned ActivationData comes from the activator; the field used by the checks
            // is filled separately from the license file below.
            activationData = activator.activate();
        } catch (ActivationException e) {
            throw new ActivationException("Can't activate license", e);
        }

        try {
            // Reads whatever is at licensePath() now; if it cannot be read or parsed, activation
            // fails even though activator.activate() succeeded.
            parseActivationData(); // for hardwareId check
        } catch (LicenseCheckException e) {
            throw new ActivationException("Can't parse activation data", e);
        }

        try {
            // If this step or initChecker() throws, activationData keeps the newly parsed file
            // contents.
            checkHardwareId();
        } catch (LicenseCheckException e) {
            throw new ActivationException("Can't pass hardware ID check", e);
        }

        try {
            initChecker(); // init licenseChecker
        } catch (LicenseCheckException e) {
            throw new ActivationException("Can't init license checker", e);
        }

        return activationData;
    }

    @Override
    public void deactivate() throws DeactivationException {
        log.debug("deactivate");
        try {
            // If this throws, the checker and activationData are left as they were; they are
            // cleared only after it succeeds.
            Activation.deactivate();
        } catch (Exception e) {
            throw new DeactivationException("Deactivation error", e);
        }
        removeChecker();
        activationData = null;
    }

    /**
     * Only the first line of the file is read, so the license JSON must sit on one line. A read
     * failure and a parse or verification failure both surface as NoValidLicenseFound, with
     * different messages, and a successful parse replaces activationData.
     */
    private ActivationData parseActivationData() throws LicenseCheckException {
        if (log.isDebugEnabled()) {
            log.debug("parseActivationData");
        }

        // Read license file and parse activationData
        final String licensePath = licensePath();
        String json;
        try {
            BufferedReader b = new BufferedReader(new InputStreamReader(new FileInputStream(licensePath)));
            json = b.readLine();
        } catch (Exception e) {
            throw new NoValidLicenseFound("Can not read license file", e);
        }

        try {
            activationData = ActivationData.parse(json);
        } catch (Exception e) {
            throw new NoValidLicenseFound("Can not parse or verify license file", e);
        }
        log.debug("parseActivationData ret:\n" + activationData);
        return activationData;
    }

    private String licensePath() {
        return APP_HOME + "/conf/norvanix.license";
    }

    private void initChecker() throws LicenseCheckException {
        if (activationData == null) {
            parseActivationData();
        }
        final String licenseType = activationData.getLicenseType();
        log.debug("initChecker " + licenseType);

        // Type names are matched exactly and case-sensitively: "Trial" gives TrialLicenseChecker,
        // while "trial" falls through to the unknown-type exception, and a null type throws
        // NullPointerException here.
        if (licenseType.equals("Trial")) {
            licenseChecker = new TrialLicenseChecker();
        } else if (licenseType.equals("Developer")) {
            licenseChecker = new DeveloperLicenseChecker();
        } else if (licenseType.equals("SimultaneousCalls")) {
            licenseChecker = new ScLicenseChecker();
        } else if (licenseType.equals("Simple")) {
            licenseChecker = new SimpleLicenseChecker();
        } else if (licenseType.equals("Subscription")) {
            licenseChecker = new SubscriptionLicenseChecker();
        } else {
            throw new LicenseCheckException("License type is unknown: " + licenseType);
        }

        // The data is set before init() so that init() runs with it in place.
        licenseChecker.setActivationData(activationData);
        licenseChecker.init();
    }

    private void removeChecker() {
        if (licenseChecker != null) {
            licenseChecker.terminate();
            licenseChecker = null;
        }
    }

    private void checkHardwareId() throws LicenseCheckException {
        String hardwareId;
        try {
            // Through generate()'s cache or test override, this yields the same id that activate()
            // obtained earlier.
            hardwareId = HardwareIdGenerator.generate();
        } catch (HardwareIdException | IOException e) {
            throw new LicenseCheckException("Can not generate hardwareId", e);
        }
        log.debug("checkHardwareId " + hardwareId);
        // Exact string comparison: a license id ABC against a local id ABD fails, and the message
        // carries both values.
        if (!activationData.getHardwareId().equals(hardwareId)) {
            throw new LicenseCheckException("HardwareId is not valid: License hardwareId: " + activationData.getHardwareId() + " local: " + hardwareId);
        }
    }

    @Override
    public boolean isFeatureAllowed(String feature) throws LicenseCheckException {
        if (log.isDebugEnabled()) {
            log.debug("isFeatureAllowed: " + feature);
        }
        // Going through checker() runs the license's general check before the feature check on
        // every call.
        boolean ret = checker().isFeatureAllowed(feature);
        log.debug("isFeatureAllowed ret: " + ret);
        return ret;
    }

    @Override
    public boolean isCallsAllowed(int calls) throws LicenseCheckException {
        return checker().isCallsAllowed(calls);
    }

    @Override
    public boolean isConnectsAllowed(int connects) throws LicenseCheckException {
        return checker().isConnectsAllowed(connects);
    }

    @Override
    public ActivationData getActivationData() {
        return activationData;
    }

    @Override
    public void check() throws LicenseCheckException {
        // Called only for its effect: it throws when no checker exists or when the checker's own
        // check fails.
        checker();
    }

    /**
     * The checker of the activated license, after its check of the license's overall state.
     *
     * @throws NoValidLicenseFound when no license is activated, so there is no checker
     */
    private AbstractLicenseChecker checker() throws LicenseCheckException {
        if (licenseChecker == null) {
            throw new NoValidLicenseFound("No valid license found: the server is not activated");
        }
        licenseChecker.check();
        return licenseChecker;
    }

    @Override
    public boolean isLicenseActivated() {
        log.trace("isLicenseActivated");
        // Existence alone counts: a present but corrupt file still reports activated, so
        // activate() tries to deactivate it first.
        boolean ret = new File(licensePath()).exists();
        log.trace("isLicenseActivated ret: " + ret);
        return ret;
    }

    @Override
    public boolean isUpdatesExpired() throws LicenseCheckException {
        if (log.isDebugEnabled()) {
            log.debug("isUpdateAllowed");
        }
        // Does not go through checker(), so it answers whether or not a license is activated.
        return ExpiredUpdates.getInstance().isUpdatesExpired();
    }

}
