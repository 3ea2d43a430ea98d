package com.norvanix.oam.protocol.dto;

import java.math.BigInteger;

/**
 * The server certificate of the node, as reported to the monitoring.
 */
public class CertificateInfoDto {

    /**
     * BigInteger because certificate serial numbers can be longer than a long holds.
     */
    private BigInteger serialNumber;
    private String subject;

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
