/*
 * Holds a license's type, number and expiration date, with getters and setters that do no checks.
 * The Date is stored and returned as the same object, so a caller that changes it through setTime
 * also changes this license's expiration. No serialVersionUID is declared, so Java serialization
 * derives one from the class shape.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ILicenseDetails;
import java.io.Serializable;
import java.util.Date;

/**
 * Details of the installed license, as reported to the admin (also over RMI, hence serializable).
 */
public class LicenseDetails implements ILicenseDetails, Serializable {

    private String licenseType;
    private String licenseNumber;
    private Date expirationDate;

    @Override
    public String getLicenseType() {
        return licenseType;
    }

    @Override
    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    @Override
    public String getLicenseNumber() {
        return licenseNumber;
    }

    @Override
    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
