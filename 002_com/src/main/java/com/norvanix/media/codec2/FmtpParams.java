/*
 * Holds one named format parameter with a string value, such as packetization-mode or
 * profile-level-id, for H.264 negotiation. The static helpers look up a parameter by exact name in
 * a list and turn it into a typed result. Missing values fall back to null or, for packetization
 * mode, to the Settings default. The name can also hold a picture-size label, which getWidth and
 * getHeight map to pixel sizes.
 */
package com.norvanix.media.codec2;

import com.norvanix.sdk.setting.Settings;

import java.util.List;

public class FmtpParams implements Comparable<FmtpParams>{
   public static final String QCIF = "QCIF";
    public static final String CIF = "CIF";
    public static final String VGA = "VGA";
    public static final String CIF4 = "CIF4";

    private String name;
    private String value;

    public FmtpParams(final String name) {
        this.name = name;
    }

    public FmtpParams(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    /**
     * Only QCIF, CIF and CIF4 have their own sizes. Any other name, VGA included, gets the QCIF
     * width of 176, and getHeight does the same with 144.
     */
    public int getWidth(){
        if(QCIF.equals(this.name))
            return 176;
        else if(CIF.equals(this.name))
            return 352;
        else if(CIF4.equals(this.name))
            return 704;

        return 176;
    }

    public int getHeight(){
        if(QCIF.equals(this.name))
            return 144;
        else if(CIF.equals(this.name))
            return 288;
        else if(CIF4.equals(this.name))
            return 576;

        return 144;
    }

    @Override
    public boolean equals(Object obj) {
        // Both name and value compare case-insensitively. A null or non-FmtpParams argument, or a
        // null name or value on the other object, throws inside the try and gives false.
        try {
            return ((FmtpParams)obj).getName().equalsIgnoreCase(this.name)
                &&
                ((FmtpParams)obj).getValue().equalsIgnoreCase(this.value);
        }catch(Exception e){
            return false;
        }
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(FmtpParams.class.getSimpleName()).append(" ").append(name).append(":").append(value);
        return builder.toString();
    }

    /**
     * Produces the "name=value" form, for example "packetization-mode=1". A null value prints as
     * "name=null".
     */
    public String toKeyValue() {
        StringBuilder builder = new StringBuilder();
        builder.append(name).append("=").append(value);
        return builder.toString();
    }

    /**
     * Name matching is exact and case-sensitive, and the first match wins. A null list and a name
     * that is absent both return null.
     */
    public static String findValue(String parameterName, List<FmtpParams> fmtps) {
        if(fmtps == null) {
            return null;
        }
        for(FmtpParams fmp: fmtps){
            if(fmp.getName().equals(parameterName)){
                return fmp.getValue();
            }

        }
        return null;
    }
    public static String getProfileLevelId(List<FmtpParams> fmtps) {
        return findValue("profile-level-id",fmtps);
    }
    public static int getPacketizationMode(List<FmtpParams> fmtps) {
        int val = Settings.DEFAULT_PACKETIZATION_MODE.getValue();
        // When the parameter is absent, Integer.parseInt(null) throws, so that case also keeps the
        // Settings default. For example, a value of "1" gives 1.
        String s_val = findValue("packetization-mode",fmtps);
        try {
            val = Integer.parseInt(s_val);
        }catch(Exception e) {
            // missing or malformed value: keep the default
        }
        return val;
    }

    public static String getSpropParameterSets(List<FmtpParams> fmtps) {
        return findValue("sprop-parameter-sets",fmtps);
    }
    /**
     * Joins the toString forms, not toKeyValue, with single spaces. For example, [(a,1),(b,2)]
     * gives "FmtpParams a:1 FmtpParams b:2". The list must not be null.
     */
    public static String toParameterString(List<FmtpParams> fmtps) {
        StringBuffer sb = new StringBuffer();
        for(int i =0;i<fmtps.size();i++) {
            sb.append(fmtps.get(i).toString());
            if(i != fmtps.size()-1) sb.append(" ");
        }
        return sb.toString();
    }

    @Override
    public int compareTo(FmtpParams o) {
        // Orders by name first and then by value, both case-sensitive.
        int cmp = name.compareTo(o.getName());
        if(cmp!=0) return cmp;
        return value.compareTo(o.getValue());
    }
}
