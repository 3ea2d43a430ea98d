package com.norvanix.server.license.activation;

import com.norvanix.server.commons.api.license.exception.ActivationException;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The details of an activated licence: number, type, expiration, the hardware it is bound to and
 * its limits. The licence file (conf/norvanix.license) holds them as one signed JSON line.
 * parse() accepts a licence only once its signature is verified; this build holds no key to verify
 * a signature with, so parse() refuses every licence file and no licence passes unverified.
 */
public class ActivationData {

    private String licenseNumber;
    /** A licence that names no type is taken as a trial (the watermarks stay on). */
    private String licenseType = "trial";
    private Date expirationDate;
    private String hardwareId;
    private String activationId;
    private String licenseSc;
    private int maxConcurrentConnections;
    private Set<String> features = new HashSet<String>();

    /**
     * A bare instance has type "trial", a limit of zero connections, no features and null for
     * every other field.
     */
    public ActivationData() {
    }

    /**
     * Parses a licence line and verifies it.
     *
     * @throws ActivationException if the line is not a licence, or its signature cannot be verified
     */
    public static ActivationData parse(String json) throws ActivationException {
        // Blank or whitespace-only input is rejected before any JSON parsing.
        if (json == null || json.trim().isEmpty()) {
            throw new ActivationException("Empty licence");
        }
        JsonNode node;
        try {
            node = new ObjectMapper().readTree(json);
        } catch (Exception e) {
            throw new ActivationException("Can not parse licence", e);
        }
        // Arrays, scalars and objects without licenseNumber are all rejected.
        if (node == null || !node.isObject() || node.get("licenseNumber") == null) {
            throw new ActivationException("Not a licence: " + json);
        }
        // Past this check every path throws. Even a signed licence ends in the exception below, so
        // parse() never returns an instance.
        JsonNode signature = node.get("signature");
        // A signature that is a number or an object has no text value and counts as unsigned.
        if (signature == null || signature.isNull() || signature.getTextValue() == null || signature.getTextValue().isEmpty()) {
            throw new ActivationException("Licence is not signed");
        }
        // No verification key is part of this build, so no signature can be verified.
        throw new ActivationException("Licence signature can not be verified");
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getActivationId() {
        return activationId;
    }

    public String getLicenseSc() {
        return licenseSc;
    }

    public int getMaxConcurrentConnections() {
        return maxConcurrentConnections;
    }

    /**
     * Lower-case feature names the licence allows.
     */
    public Set<String> getFeatures() {
        // This is a read-only view; changes made through it throw UnsupportedOperationException.
        return Collections.unmodifiableSet(features);
    }

    @Override
    public String toString() {
        return "licenseNumber: " + licenseNumber + "\nlicenseType: " + licenseType + "\nexpirationDate: " + expirationDate
                + "\nhardwareId: " + hardwareId + "\nactivationId: " + activationId + "\nlicenseSc: " + licenseSc
                + "\nmaxConcurrentConnections: " + maxConcurrentConnections + "\nfeatures: " + features;
    }
}
