/*
 * Holds one name/value pair of an SDP format-parameters line. Static lookups over a list of pairs
 * return the profile-level-id, packetization-mode and sprop-parameter-sets values, and toSdpLine
 * writes a list back as one line. The QCIF, CIF and CIF4 names map to fixed frame sizes, while VGA
 * has no case there and gets the QCIF size.
 */
package com.norvanix.media.video;

import com.norvanix.sdk.setting.Settings;

import java.util.List;

public class FmtpParameter implements Comparable<FmtpParameter> {

    public static final String QCIF = "QCIF";
    public static final String CIF = "CIF";
    public static final String VGA = "VGA";
    public static final String CIF4 = "CIF4";
    
    private String name;
    private String value;

    public FmtpParameter(String name) {
        this.name = name;
    }

    public FmtpParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Names other than QCIF, CIF and CIF4 fall through to the QCIF width of 176.
     */
    public int getWidth() {
        if (QCIF.equals(name)) {
            return 176;
        } else if (CIF.equals(name)) {
            return 352;
        } else if (CIF4.equals(name)) {
            return 704;
        } else {
            return 176;
        }
    }

    /**
     * Names other than QCIF, CIF and CIF4 fall through to the QCIF height of 144.
     */
    public int getHeight() {
        if (QCIF.equals(name)) {
            return 144;
        } else if (CIF.equals(name)) {
            return 288;
        } else if (CIF4.equals(name)) {
            return 576;
        } else {
            return 144;
        }
    }

    /**
     * Equal when both name and value match ignoring case. A non-FmtpParameter argument, a null
     * argument, or any null name or value ends in false.
     */
    public boolean equals(Object that) {
        try {
            FmtpParameter p = (FmtpParameter) that;
            if (p.getName().equalsIgnoreCase(this.name) && p.getValue().equalsIgnoreCase(this.value)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    public String toString() {
        return FmtpParameter.class.getSimpleName() + " " + name + ":" + value;
    }
    
    /**
     * A null value is written as "name=null" by string concatenation.
     */
    public String toKeyValue() {
        return name + "=" + value;
    }

    /**
     * Returns the value of the first parameter whose name matches exactly and case-sensitively, so
     * a later duplicate is ignored. A null list or no match gives null.
     */
    public static String findValue(String parameterName, List<FmtpParameter> parameters) {
        if (parameters == null) return null;
        for (FmtpParameter fp : parameters) {
            if (fp.getName().equals(parameterName)) {
                return fp.getValue();
            }
        }

        return null;
    }

    public static String getProfileLevelId(List<FmtpParameter> parameters) {
        return findValue("profile-level-id", parameters);
    }

    /**
     * Starts from the configured default and keeps it when the parameter is missing or not an
     * integer. For example, "1" gives 1, while a null or "abc" value makes parseInt throw and the
     * default is returned.
     */
    public static int getPacketizationMode(List<FmtpParameter> parameters) {
        int packetizationMode = Settings.DEFAULT_PACKETIZATION_MODE.getValue();
        String value = findValue("packetization-mode", parameters);

        try {
           packetizationMode = Integer.parseInt(value);
        } catch (Exception ignore) {};

        return packetizationMode;
    }

    public static String getSpropParameterSets(List<FmtpParameter> parameters) {
        return findValue("sprop-parameter-sets", parameters);
    }

    /**
     * Joins the toKeyValue() forms with semicolons.
     */
    public static String toSdpLine(List<FmtpParameter> parameters) {
        // Parameters a=1 and b=2 give "a=1;b=2"; an empty list gives "" and a null list throws.
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < parameters.size(); i++) {
            buff.append(parameters.get(i).toKeyValue());
            if (i != parameters.size() - 1) {
                buff.append(";");
            }
        }
        return buff.toString();
    }

    /**
     * Orders by name, then by value, both case-sensitively; names and values must be non-null.
     */
    @Override
    public int compareTo(FmtpParameter o) {
        int nameCompare = this.name.compareTo(o.getName());

        if (nameCompare != 0) return nameCompare;

        int valueCompare = this.value.compareTo(o.getValue());

        return valueCompare;
    }
}
