/*
 * Holds the expected DTLS certificate fingerprint given at construction and returns it to the DTLS
 * layer through getFingerprint; alerts and fingerprint mismatches are only logged here, with no
 * further action taken.
 */
package com.norvanix.sfu.transport.session;

import com.norvanix.dtls.AlertListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtlsFingerprintHandler implements AlertListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DtlsFingerprintHandler.class);
    private final String fingerprint;

    public DtlsFingerprintHandler(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public void onAlert(short alertLevelI, short alertDescriptionI, String alertLevel, Throwable cause) {
        LOGGER.error("DTLS ALERT " + alertLevel);
    }

    @Override
    public void onWrongFingerprint(String expected, String actual) {
        LOGGER.error("DTLS ALERT wrong fingerprint");
    }

    @Override
    public String getFingerprint() {
        return fingerprint;
    }
}
