package com.norvanix.sdk.setting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * Setting which is a string that can be converted to a list
 */
public class StringListSetting extends Setting<ArrayList<String>> {
    /**
     * Constructor
     *
     * @param name         name of the setting
     * @param propertyKeys array of the setting aliases
     * @param defaultValue default value of the setting
     * @param type         class of the setting value
     * @param isHot        hot setting flag
     * @param description  setting description
     * @param validValues  array of allowed values
     */
    public StringListSetting(String name, String[] propertyKeys, ArrayList<String> defaultValue, Class<ArrayList<String>> type, boolean isHot, String description, String[] validValues) {
        super(name, propertyKeys, defaultValue, type, isHot, description, validValues);
    }

    @Override
    public boolean setValue(String value, boolean addInitial) {
        // A null or empty value leaves the setting unchanged and returns false.
        if (value != null && !"".equals(value)) {
            // No trimming is done: "a, b" gives "a" and " b". ",," splits to an empty array and is
            // rejected.
            String[] aValue = value.split(",");
            if (aValue.length == 0) return false;
            ArrayList<String> listVal = new ArrayList<>(Arrays.asList(aValue));
            // addInitial selects whether the parsed list becomes the initial value or the pending
            // new value.
            if (addInitial) initialValue = listVal;
            else newValue = listVal;
            return true;
        }
        return false;
    }

    @Override
    String getValueForRecord() throws IOException {
        // A pending new value takes precedence over the initial one.
        List<String> list = newValue != null ? newValue : initialValue;
        StringJoiner sj = new StringJoiner(",");
        for (String s: list) {
            sj.add(s);
        }
        return sj.toString();
    }

    @Override
    protected String valueToString(ArrayList<String> value) {
        // Null maps to null rather than an empty string.
        if (value != null) {
            StringJoiner sj = new StringJoiner(",");
            for (String s: value) {
                sj.add(s);
            }
            return sj.toString();
        }
        return null;
    }

}
