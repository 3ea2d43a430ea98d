/*
 * Getter and setter contract for the data a license carries. This covers product and owner
 * identity, the hardware id and serial it is bound to, and its type, call limit and enabled
 * features. It also covers validity dates, the activation code, a signature and contact details.
 */
package com.norvanix.server.license.manager;

import java.util.Date;
import java.util.Set;

public interface LicenseSettings {
    String getSignature();

    String getProductName();

    void setProductName(String productName);

    String getHardwareId();

    void setHardwareId(String hardwareId);

    String getSerialNumber();

    void setSerialNumber(String serialNumber);

    String getLicenseType();

    void setLicenseType(String licenseType);

    String getOwner();

    void setOwner(String owner);

    String getActivationCode();

    int getMaxCalls();

    void setMaxCalls(int maxCalls);

    /**
     * A Set, so a feature named twice is held once.
     */
    Set<String> getFeatures();

    void setFeatures(Set<String> features);

    Date getStartDate();

    void setStartDate(Date startDate);

    Date getExpirationDate();

    void setExpirationDate(Date expDate);

    void setActivationCode(String activationCode);

    void setSignature(String signature);

    void setEmail(String email);
    String getEmail();

    void setLicensee(String licensee);
    String getLicensee();

    void setNotes(String notes);
    String getNotes();

    void setRegion(String region);
    String getRegion();
}
