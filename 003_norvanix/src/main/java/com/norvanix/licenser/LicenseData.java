package com.norvanix.licenser;

import java.util.Date;

/**
 * The contents of a licence of the plug-in generation: its type (see LicenseType), the date it was
 * issued and the date it expires.
 */
public class LicenseData {

    private final String type;
    private final Date date;
    private final Date expDate;

    /**
     * Stores the given Date objects without copying, and the getters return them, so a change to
     * one of them changes this licence.
     */
    public LicenseData(String type, Date date, Date expDate) {
        this.type = type;
        this.date = date;
        this.expDate = expDate;
    }

    public String getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public Date getExpDate() {
        return expDate;
    }

    @Override
    public String toString() {
        return "LicenseData{type='" + type + "', date=" + date + ", expDate=" + expDate + "}";
    }
}
