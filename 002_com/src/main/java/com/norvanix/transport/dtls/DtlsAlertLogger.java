/*
 * Implements AlertListener by writing each DTLS alert at error level. onAlert logs only the
 * message text. A fingerprint mismatch logs fixed text without either value. getFingerprint
 * returns the string given to the constructor.
 */
package com.norvanix.transport.dtls;

import com.norvanix.dtls.AlertListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AlertListener implementation that logs DTLS alerts.
 *
 */
public class DtlsAlertLogger implements AlertListener {
    private static final Logger LOG = LoggerFactory.getLogger(DtlsAlertLogger.class);
    private final String fingerprint;
    
    /**
     * Instantiates a new Dtls alert logger.
     *
     * @param fingerprint the fingerprint
     */
    public DtlsAlertLogger(String fingerprint) {
        this.fingerprint = fingerprint;
    }
    
    @Override
    public void onAlert(short level, short description, String message, Throwable cause) {
        LOG.error("DTLS ALERT " + message);
    }
    
    @Override
    public void onWrongFingerprint(String fingerprint, String peerFingerprint) {
        LOG.error("DTLS ALERT wrong fingerprint");
    }
    
    @Override
    public String getFingerprint() {
        return fingerprint;
    }
}
