/*
 * Command-line tool that turns a license type, a server id and an optional expiration date into a
 * key. The first argument picks the type: "VIDEO" gives UNLIMITED_VIDEO, "500" gives LIMITED500,
 * and anything else gives UNLIMITED. The issue date is today and the expiry defaults to 01012040,
 * both in ddMMyyyy. The three fields go to License.licenseToKey, and the key is printed and
 * written to a file named "result" in the working directory.
 */
package com.norvanix.licenser;

import com.norvanix.licenser.exception.LicenseToKeyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 *
 * Creates a license key by serverId and license data
 *
 *
 */
public class CreateLicenseKey {

    public static void main(String[] args) {

        String expDate = "01012040";

        // Only two or three arguments are accepted: type, server id and optional expiry.
        if (args.length != 2 && args.length != 3) {
            System.out.println("ERROR");
            System.out.println("Usage:type serverId expirationDate");
            return;
        }

        String type = null;
        if (args[0].equals("VIDEO")) {
            type = LicenseType.UNLIMITED_VIDEO;
        } else if (args[0].equals("500")) {
            type = LicenseType.LIMITED500;
        } else {
            type = LicenseType.UNLIMITED;
        }

        String serverId = args[1];

        if (args.length == 3) {
            expDate = args[2];

            try {
                // This only checks that the date parses. The string exactly as typed, not a
                // reformatted copy, goes into the key.
                License.DATE_FORMAT.parse(expDate);
            } catch (ParseException e) {
                System.out.println("ERROR");
                System.out.println("Format of date is wrong");
                return;
            }
        }

        System.out.println("Creating license key:");
        System.out.println("type: " + type);
        System.out.println("serverId: " + serverId);
        System.out.println("expDate: " + expDate);

        License license = new License();

        try {

            // The order type, issue date, expiry must match what License.parse reads back at
            // indices 0, 1 and 2.
            final String licenseIntoKey = license.licenseToKey(serverId, new String[] {type,
                    License.DATE_FORMAT.format(new Date()), expDate});

            System.out.println("KEY: " + licenseIntoKey);

            try {

                // The output file is overwritten on each run.
                File file = new File("result");
                FileOutputStream out = new FileOutputStream(file);
                out.write(licenseIntoKey.getBytes());
                out.close();

            } catch (FileNotFoundException e) {
                System.out.println("ERROR");
            } catch (IOException e) {
                System.out.println("ERROR");
            }

            System.out.println("Finish");

        } catch (LicenseToKeyException e) {
            System.out.println("ERROR");
            e.printStackTrace();
        }

    }

}
