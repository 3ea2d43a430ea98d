/*
 * Defines the license type strings. TYPE_SET holds all four, and License.parse rejects any decoded
 * type not in it. CreateLicenseKey can issue only three of them, since DEVELOPER is never selected
 * there.
 */
package com.norvanix.licenser;

import java.util.HashSet;
import java.util.Set;

@Deprecated
public class LicenseType {

        public static String UNLIMITED_VIDEO = "UNLIMITEDVIDEO";
        public static String UNLIMITED = "UNLIMITED";
        public static String LIMITED500 = "LIMITED500";
        public static String DEVELOPER = "DEVELOPER";

        /**
         * Filled once when the class loads. Reassigning one of the non-final fields afterwards
         * does not update this set.
         */
        public static Set<String> TYPE_SET = new HashSet<String>();

        static {
            TYPE_SET.add(UNLIMITED_VIDEO);
            TYPE_SET.add(UNLIMITED);
            TYPE_SET.add(LIMITED500);
            TYPE_SET.add(DEVELOPER);
        }
}
