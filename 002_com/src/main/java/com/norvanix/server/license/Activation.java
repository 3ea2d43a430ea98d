/*
 * Activates, pings and deactivates a license against a remote license server using plain GET
 * requests, and keeps the returned activation code in a norvanix.license file under the
 * application home's conf directory. The static initializer fixes the server base once per class
 * load, from a system property or a built-in default, and derives the three endpoint URLs from it.
 * activate sends the license number and hardware id, parses the reply and writes the code to the
 * file. getCurrentLicenseNumber and deactivate read the first line of that file back, and
 * deactivate deletes the file only after the server confirms. main runs the interactive flow:
 * offer to deactivate a stored license, read a license number, stop if its free updates have
 * expired, then generate a hardware id and activate.
 */
package com.norvanix.server.license;

import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.activation.ActivationResponse;
import com.norvanix.server.license.activation.errors.ActivationError;
import com.norvanix.server.license.activation.errors.ActivationFault;
import com.norvanix.server.license.hardwareid.HardwareIdGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class for activation, ping and deactivation operation
 *
 */
public class Activation {

    /** The logger */
    private static Logger log = LoggerFactory.getLogger("norvanix_license.Activation");

    /**
     * These endpoint URLs are set only in the static block below, so they stay fixed for the life
     * of the class; setting the system property after the class has loaded has no effect.
     */
    private static String ACTIVATION_CONTROLLER;
    private static String ACTIVATION_HTTPS_URL;
    private static String DEACTIVATION_HTTPS_URL;
    private static String PING_HTTPS_URL;

    static {
        // A missing or empty property selects the built-in base; for a base B the endpoints become
        // B + "/activation.action", B + "/deactivation.action" and B + "/ping.action".
        String prop = System.getProperty("Activation.ACTIVATION_CONTROLLER");

        if(prop != null && prop.length() != 0){
            ACTIVATION_CONTROLLER = prop;
        } else {
            ACTIVATION_CONTROLLER = "https://license.example/license/public";
        }

        ACTIVATION_HTTPS_URL = ACTIVATION_CONTROLLER + "/activation.action";
        DEACTIVATION_HTTPS_URL = ACTIVATION_CONTROLLER + "/deactivation.action";
        PING_HTTPS_URL = ACTIVATION_CONTROLLER + "/ping.action";

        log.debug("static init: ACTIVATION_CONTROLLER " + ACTIVATION_CONTROLLER
                + " ACTIVATION_HTTPS_URL " + ACTIVATION_HTTPS_URL
                + " DEACTIVATION_HTTPS_URL " + DEACTIVATION_HTTPS_URL
                + " PING_HTTPS_URL " + PING_HTTPS_URL);
    }

    /**
     * Name of the system property that holds the application home; every license file path is
     * built as its value + "/conf/norvanix.license".
     */
    private static String APP_HOME = "com.norvanix.fms.AppHome";

    /**
     * Set only by the two-argument constructor; the empty constructor leaves both null, and
     * activationUrl then concatenates them as the text "null".
     */
    private String licenseNumber;
    private String hardwareId;

    /**
     * The empty constructor
     */
    public Activation() {
    }

    /**
     * The constructor for activation
     *
     * @param licenseNumber
     * @param hardwareId
     */
    public Activation(String licenseNumber, String hardwareId) {
        log.debug("new Activation " + licenseNumber + " " + hardwareId);
        this.licenseNumber = licenseNumber;
        this.hardwareId = hardwareId;
    }

    /**
     * https request to the activation server
     *
     * @param url the url to do https request
     * @return response body
     * @throws ActivationError
     */
    public static String httpsRequest(String url) throws ActivationError {
        // Performs one GET through URLConnection and returns the whole body with every line ended
        // by "\n", so a body "OK" comes back as "OK\n" and an empty body as "". A failure to open
        // is wrapped in ActivationError without the URL, and a read failure is wrapped with it.
        // The scheme used is whatever the URL string contains.
        log.debug("httpRequest " + url);
        URL requestURL;
        URLConnection conn;
        try {
            requestURL = new URL(url);
            conn = requestURL.openConnection();
        } catch (Exception e) {
            throw new ActivationError("Can not connect to activation server", e);
        }

        // A null connection is reported exactly like a failure to open one.
        if (conn == null) {
            throw new ActivationError("Can not connect to activation server");
        }

        // Set headers
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
        conn.setRequestProperty("Accept", "*/*");
        // Both connecting and reading are capped at 5000 ms, so a stalled server ends in
        // ActivationError after about five seconds per phase instead of blocking.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        // The reader is opened inside the try so that a failure in getInputStream, including an
        // HTTP error status on an HTTP connection, is wrapped too; finally closes it only if it
        // was opened, and a close failure is printed, never thrown.
        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();
        try {
            String line;

            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = in.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (Exception e) {
            throw new ActivationError("Can not get response from activation server " + requestURL, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                    System.out.println("WARN can not close reader");
                }
            }
        }

        String data = sb.toString();

        // The body is both printed to standard output and logged at debug level.
        System.out.println("response:\n" + data);

        log.debug("httpsRequest ret: " + data);
        return data;
    }

    /**
     * activate method wait activation code from server
     *
     * @return activation details
     * @throws ActivationException
     */
    public ActivationData activate() throws ActivationException {
        log.debug("activate");

        // The license number and hardware id are placed into the query string as given.
        String data = httpsRequest(activationUrl(licenseNumber, hardwareId));

        ActivationResponse resp;
        try {
            resp = ActivationResponse.parse(data);
        } catch (IOException e) {
            throw new ActivationException("Can not parse server response: " + data, e);
        }

        // Only the exact status "ERROR" counts as failure and is raised as ActivationFault with
        // the server's error text; any other status goes on to use the result as the activation
        // code.
        if (resp.getStatus().equals("ERROR")) {
            throw new ActivationFault("Activation failure: " + resp.getError());
        }

        String activationCode = resp.getResult();

        // Parsing runs before saving, so if ActivationData.parse throws, no license file is
        // written; the returned data is the parsed form of the same string that is saved.
        ActivationData ret = ActivationData.parse(activationCode);

        try {
            saveActivationCode(activationCode);
        } catch (IOException e) {
            throw new ActivationException("Can not save activation code", e);
        }

        log.debug("activate ret: " + ret.toString());

        return ret;
    }

    /**
     * The method return url for activate
     *
     * @return activation url
     */
    private String activationUrl(String licenceNumber, String hardwareId) {
        return ACTIVATION_HTTPS_URL + "?licenseNumber=" + licenceNumber + "&hardwareId=" + hardwareId;
    }

    /**
     * The method return url for ping
     *
     * @return ping url
     */
    private static String pingUrl(String licenseNumber, String hardwareId) throws Exception {
        // The hardware id is sent under the parameter name serverId, together with the host name
        // from HardwareIdGenerator; an exception from the host-name lookup propagates out of ping.
        return PING_HTTPS_URL + "?licenseNumber=" + licenseNumber
                + "&serverId=" + hardwareId
                + "&hostname=" + HardwareIdGenerator.hostName();
    }

    /**
     * Writes the code as UTF-8, replacing any existing file; try-with-resources closes the stream
     * even when write fails. The readers of this file take only its first line.
     */
    private void saveActivationCode(String code) throws IOException {
        log.debug("saveActivationCode " + code);
        try (FileOutputStream fout = new FileOutputStream(getAppConfPath() + "/norvanix.license")) {
            fout.write(code.getBytes("UTF-8"));
        }
    }

    /**
     * The method remove activation file (norvanix.license)
     */
    private static boolean removeActivationCode() throws IOException {
        // Returns File.delete's result: true only if the file existed and was removed, so a
        // missing file yields false rather than an exception.
        log.debug("removeActivationCode");
        File f = new File(getAppConfPath() + "/norvanix.license");
        return f.delete();
    }

    /**
     * The method of getting current license number from norvanix.license.
     * If norvanix.license does not exist, returns null
     */
    public static String getCurrentLicenseNumber() throws Exception {
        // A missing file is the only case mapped to null; an empty file makes readLine return
        // null, which is handed to ActivationData.parse, and any read or parse error propagates to
        // the caller.
        log.debug("getCurrentLicenseNumber");

        FileInputStream fstream;
        try {
            fstream = new FileInputStream(getAppConfPath() + "/norvanix.license");
        } catch (FileNotFoundException e) {
            return null;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
        String strLicense = br.readLine();
        // Closing the underlying stream ends use of the reader as well; the line is decoded with
        // the platform default charset, while saveActivationCode writes UTF-8.
        fstream.close();

        ActivationData activationData = ActivationData.parse(strLicense);
        log.debug("getCurrentLicenseNumber ret: " + activationData.getLicenseNumber());
        return activationData.getLicenseNumber();
    }

    /**
     * Deactivates the license stored in norvanix.license
     *
     * @throws Exception
     */
    public static void deactivate() throws Exception {
        log.debug("deactivate");

        FileInputStream fstream;
        try {
            fstream = new FileInputStream(getAppConfPath() + "/norvanix.license");
        } catch (FileNotFoundException e) {
            // A missing file is reported and the method returns normally, so callers get no
            // exception in that case.
            System.out.println("The license is already deactivated or does not exist");
            return;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
        String strLicense = br.readLine();
        fstream.close();

        String licenseNumber;
        String activationId;
        String hardwareId;
        ActivationData activationData = ActivationData.parse(strLicense);
        licenseNumber = activationData.getLicenseNumber();
        activationId = activationData.getActivationId();
        hardwareId = activationData.getHardwareId();

        // The license number, activation id and hardware id all come from the stored activation
        // code, not from user input.
        String url = DEACTIVATION_HTTPS_URL + "?activationId=" + activationId + "&licenseNumber=" + licenseNumber + "&hardwareId=" + hardwareId;

        String data = httpsRequest(url);

        ActivationResponse resp = ActivationResponse.parse(data);

        // On a server "ERROR" the license file is kept and the method returns without throwing, so
        // the local state stays activated.
        if (resp.getStatus().equals("ERROR")) {
            System.out.println("Error during deactivation. Activation status has not changed. Please contact support: " + resp.getError());
            return;
        }

        // The file is removed only when the result is exactly "deactivated" (case-sensitive, so
        // "DEACTIVATED" does not match); any other non-error result leaves the file and prints
        // nothing.
        if ("deactivated".equals(resp.getResult())) {
            if (removeActivationCode()) {
                System.out.println("The license has been successfully deactivated.");
            } else {
                System.out.println("The license has not been deactivated. Please contact Example Corp support.");
            }
        }
    }

    /**
     * Simple method of getting path to app
     *
     * @return - return path to conf file
     */
    private static String getAppConfPath() {
        // The property is read on every call, so it must be set before any license-file operation.
        return System.getProperty(APP_HOME) + "/conf";
    }

    /**
     * Read data from input string
     *
     * @return string data
     * @throws IOException
     */
    private static String readFromIS() throws IOException {
        // Reads one line from standard input with a fresh reader each call; end of input gives
        // null, and an IOException prints a message and terminates with exit status 1.
        log.debug("readFromIS");
        String s = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        // Reading data using readLine
        try {
            s = br.readLine();
        } catch (IOException e) {
            System.out.println("IO error");
            e.printStackTrace();
            System.exit(1);
        }

        log.debug("readFromIS ret: " + s);

        return s;
    }

    /**
     * main  method
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        log.debug("main " + args);

        //try to deactivate current license, if any
        try {
            // Any failure while checking or deactivating the stored license, such as an unreadable
            // file or a failed request, is caught below and only reported, so activation still
            // proceeds.
            String oldLicenseNumber = getCurrentLicenseNumber();
            if (oldLicenseNumber != null) {
                System.out.println("Do you agree deactivate current license (" + oldLicenseNumber + ")? [yes/no]");
                String action;
                // Re-reads until the answer is yes or no in any letter case, e.g. "YES" or "No";
                // any other input asks again.
                do {
                    action = readFromIS();
                } while (!"yes".equalsIgnoreCase(action) && !"no".equalsIgnoreCase(action));
                if ("yes".equalsIgnoreCase(action)) {
                    deactivate();
                } else {
                    // Declining ends the process with status 0, so no new activation is attempted.
                    System.out.println("You need deactivate current license");
                    System.exit(0);
                }
            }
        } catch (Throwable t) {
            System.out.println("Problem in deactivate current license");
        }

        //get license number from arguments or from input
        String licenseNumber;
        // With no arguments the number comes from standard input; otherwise only args[0] is used
        // and later arguments are ignored.
        if (args.length == 0) {
            System.out.println("Please, enter your License Number: XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX");
            licenseNumber = readFromIS();
        } else {
            licenseNumber = args[0];
        }

        //stop if the period of free updates has expired for the license
        if (ExpiredUpdates.getInstance().isUpdatesExpired(licenseNumber)) {
            // This exit with status 1 happens before any hardware id is generated or request sent.
            System.out.println("Period of free updates has expired for your license " + licenseNumber);
            System.exit(1);
        }

        //generate server id
        String hardwareId = HardwareIdGenerator.generate();

        //perform the activation and print activation details
        Activation activation = new Activation(licenseNumber, hardwareId);
        // Each caught failure prints a message and main then returns normally; the ordered catches
        // give connection problems, server-reported faults and other activation errors distinct
        // messages.
        ActivationData params;
        try {
            params = activation.activate();
            System.out.println(params.toString());
            System.out.println("Activation complete\n");
        } catch (ActivationError e) {
            System.out.println("It seems we can not connect to activation server or get response on the activation request. " +
                    "Make sure the server is able to connect to Internet.");
            e.printStackTrace();
        } catch (ActivationFault af) {
            System.out.println(af.getMessage());
        } catch (ActivationException ae) {
            System.out.println("Can not perform activation. Unexpected exception. Please contact Example Corp support.");
            ae.printStackTrace();
        }
    }

    /**
     * The method ping PING_HTTPS_URL?licenseNumber=XXXXXXX-XXX&serverId=XXXXXXXXXXXX&hostname=XXXX
     *
     * @param licenseNumber
     * @param hardwareId
     * @return status message
     */
    public static String ping(String licenseNumber, String hardwareId) throws Exception {
        // The raw response body, including its trailing newlines, is returned unparsed.
        log.debug("ping " + licenseNumber + " " + hardwareId);
        return httpsRequest(pingUrl(licenseNumber, hardwareId));
    }

}
