package com.norvanix.server.commons.rmi.data;

import java.util.Date;

/**
 * Object holding information about server license
 */
public interface ILicenseDetails {

    /**
     * @return name of the license type
     */
    String getLicenseType();

    /**
     * @return license number seen when generated
     */
    String getLicenseNumber();

    /**
     * @return date after which the license is invalid
     */
    Date getExpirationDate();

    /**
     * Set name of the license type
     *
     * @param licenseType name of the type
     */
    void setLicenseType(String licenseType);

    /**
     * Set license number
     *
     * @param licenseNumber license number
     */
    void setLicenseNumber(String licenseNumber);

    /**
     * Set date after which the license is invalid
     *
     * @param expirationDate expiration date
     */
    void setExpirationDate(Date expirationDate);
}
