package com.norvanix.dtls.crypto;

import com.norvanix.dtls.CertificateHelper;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.tls.crypto.TlsCertificate;

/**
 * Fingerprint of a DTLS certificate as the SDP fingerprint attribute carries it (RFC 8122).
 */
public final class CertificateFingerprint {

    /**
     * Holds only a static helper.
     */
    private CertificateFingerprint() {
    }

    /**
     * @return hex bytes of the certificate's hash joined by colons, e.g. "AB:01:...".
     */
    public static String compute(TlsCertificate certificate, String algorithm) {
        // The IOException is rethrown unchecked, so callers do not need to handle a checked
        // exception.
        try {
            return CertificateHelper.computeFingerprint(algorithm, certificate);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
