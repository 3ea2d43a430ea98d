/*
 * Version strings are compared by parsing them as floats, so each one must be a plain decimal
 * number, or Float.parseFloat throws NumberFormatException.
 */
package com.norvanix.cdn.config;

import java.util.Locale;

/**
 * Class for versions compatibility checks
 */
public class CDN_VERSION {

    /**
     * CDN versions
     */
    public static final String V2 = "2.0";
    public static final String V2_1 = "2.1";
    public static final String V2_2 = "2.2";
    public static final String V2_3 = "2.3";
    public static final String V2_4 = "2.4";
    public static final String V2_5 = "2.5";
    public static final String CURRENT = V2_5;

    /**
     * Compare versions as numbers
     */
    public static boolean isGreater(String ver1, String ver2) {
        // Example: isGreater("2.5", "2.1") parses 2.5 and 2.1 and returns true; two equal versions
        // return false.
        Float v1 = Float.parseFloat(ver1);
        Float v2 = Float.parseFloat(ver2);
        return v1 > v2;
    }

    public static boolean equalOrGreater(String ver1, String ver2) {
        Float v1 = Float.parseFloat(ver1);
        Float v2 = Float.parseFloat(ver2);
        return v1 >= v2;
    }

    /**
     * Decrement version by 0.1 and return it as string
     */
    public static String nextLowerVersion(String version) {
        // Any version below 2.1, including 2.0 itself, falls through to V2, so the result never
        // drops under 2.0.
        if (equalOrGreater(version, V2_1)) {
            Float next = Float.parseFloat(version) - 0.1f;

            // Float subtraction can leave a value slightly off from the exact result. Formatting
            // to one decimal rounds it, so "2.5" becomes "2.4", and Locale.ROOT forces a dot as
            // the separator.
            return String.format(Locale.ROOT, "%.1f", next);
        }

        return V2;
    }
}
