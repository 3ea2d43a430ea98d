package com.norvanix.cdn.profile;

/**
 * Profile helper class
 */
public class AbstractComponentStreamProfile implements IComponentStreamProfile {
    
    //Use this value to remove parameter from profile instead of null value
    public static final String DEFAULT_REMOVE_STRING = "-1";
    public static final Integer DEFAULT_REMOVE_INT = -1;
    public static final Long DEFAULT_REMOVE_LONG  = -1L;

    /**
     * Null and empty strings count as equal to each other; non-empty strings compare ignoring
     * case, so "H264" equals "h264".
     */
    protected boolean stringsAreEqual(String str1, String str2) {
        if (str1 == null || "".equals(str1)) {
            return str2 == null || "".equals(str2);
        } else {
            return str1.equalsIgnoreCase(str2);
        }
    }
}
