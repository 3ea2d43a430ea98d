/*
 * Decides whether a license number belongs to a fixed set whose free-updates period has expired,
 * by comparing the uppercased SHA-256 text of the number against stored digests, so only digests
 * are held, not license numbers. The singleton is created lazily and filled once under the class
 * lock. Both public checks swallow exceptions and answer false, so an unreadable license file or a
 * missing hash algorithm counts as not expired. main turns the check on the stored license into an
 * exit status.
 */
package com.norvanix.server.license;

import com.norvanix.server.commons.util.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for expired free updates
 *
 */
public class ExpiredUpdates {

    private static Logger log = LoggerFactory.getLogger("norvanix_license.ExpiredUpdates");

    private static ExpiredUpdates expiredUpdates;

    /**
     * Expired free updates licenses
     */
    private Set<String> licenses = new HashSet<>();

    private ExpiredUpdates() {
    }

    /**
     * Get instance
     *
     * @return instance
     */
    public static synchronized ExpiredUpdates getInstance() {
        // The set is filled inside the synchronized getInstance before the instance is returned,
        // so no caller sees it empty; nothing changes it afterwards.
        if (expiredUpdates == null) {
            expiredUpdates = new ExpiredUpdates();
            expiredUpdates.fillExpiredLicenses();
        }

        return expiredUpdates;
    }

    /**
     * Filling expired licenses
     */
    private void fillExpiredLicenses() {
        // Entries must be in the same uppercase form that isLicExpired produces, or they never
        // match.
        licenses.add("36F7F1D37DA922719F1301BD3C2C437ED648E3CF3C9D5686E6053C5ED03E1230");
        licenses.add("8D39496C9ED0987AC537A5763029B6846643D148F2E3F98E7A03C99CB9D47F6B");
        licenses.add("A00FCC4A47CCAE7D7FC820EA0479655B4DE05FAC68DE35AFD7047AAA58E66DFA");
        licenses.add("261B9D87C765773BD57D56CB257DAB439017A10B972CC84AFC40147C990A1CDC");
        licenses.add("A7947CBB11CA0F17DF3B93E561ED14B664C4618C259E9D06B2E84BCAADE419D3");
        licenses.add("8B0D442C7FA89F56EA747216120A00761209CDE6EF7451376714156E4C9D4360");
        licenses.add("E65000214D8AB4258C515949E2D37488720EA857F1565907F190B34DC9FBE761");
        licenses.add("A9AB641F4530BC6A5BE4EDA7E7EE01BAC4855CD4DBBF9359D1FDFDF4F13CE10E");
        licenses.add("BD77E445D85343CFDA308F4C31CD8AB3BE9469D1FBE12B214976D09B616D522A");
        licenses.add("0C157ED1DA4131C7BD2D9069D7F867B698EA67124DBA9D906F5E69C37642114F");
        licenses.add("1F5226E67C5F3B6B7AF98D9EC5E77FCFD6ACBDD5B87A9952437B3662B075B3A0");
    }

    /**
     * Checking current license
     */
    public boolean isUpdatesExpired() {
        // A missing license file gives false, and any exception while reading or parsing it is
        // also answered with false.
        try {
            String license;
            license = Activation.getCurrentLicenseNumber();

            if (license == null) {
                return false;
            }

            return isLicExpired(license);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Check for enter license
     */
    public boolean isUpdatesExpired(String license) {
        try {
            // A null license gives false; the text is hashed unchanged, so "ABC " and "ABC" give
            // different digests.
            if (license == null) {
                return false;
            }

            return isLicExpired(license);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Main method for getting system exit status
     *
     * @param args system args
     */
    public static void main(String[] args) {
        // Exit status is 1 when the stored license has expired or any exception occurs; otherwise
        // main returns and the status is 0. The license number is read a second time for the
        // message.
        try {
            if (ExpiredUpdates.getInstance().isUpdatesExpired()) {
                System.out.println("Period of free updates has expired for your license " + Activation.getCurrentLicenseNumber());
                System.exit(1);
            }
        } catch (Exception ignore) {
            System.exit(1);
        }
    }

    /**
     * Check whether the SHA-256 hash of the license is in the expired list
     */
    private boolean isLicExpired(String license) {
        try {
            // The digest text is uppercased to match the stored entries, and the loop then acts
            // like a set lookup; the two checked hashing exceptions are swallowed, which leads to
            // false.
            String shaLicense = Utils.sha256(license).toUpperCase();
            for (String lic : licenses) {
                if (shaLicense.equals(lic)) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignore) {
        }

        return false;
    }
}
