package com.norvanix.dtls;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * Certificate work of the DTLS-SRTP handshake: the fingerprint check of the peer certificate
 * (RFC 5763, 5) and the credentials of the local certificate.
 */
public final class CertificateHelper {

    private CertificateHelper() {
    }

    /**
     * @param algorithm   hash function as named in SDP, e.g. "SHA-256"
     * @param certificate the certificate, or null for the local one
     * @return the fingerprint: upper-case hex bytes joined by colons.
     */
    public static String computeFingerprint(String algorithm, TlsCertificate certificate) throws IOException {
        // Null uses the first certificate of this process, which may be made here.
        if (certificate == null) {
            certificate = CertificateProvider.getInstance(null).getCertificate().getCertificateAt(0);
        }
        MessageDigest digest;
        try {
            // An SDP name such as "sha-256" is passed upper-cased.
            digest = MessageDigest.getInstance(algorithm.toUpperCase());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Unknown fingerprint hash function " + algorithm, e);
        }
        byte[] hash = digest.digest(certificate.getEncoded());
        StringBuilder fingerprint = new StringBuilder(hash.length * 3);
        for (byte b : hash) {
            if (fingerprint.length() > 0) {
                fingerprint.append(':');
            }
            // Two upper-case hex digits per byte, e.g. byte -1 gives "FF".
            fingerprint.append(String.format("%02X", b & 0xff));
        }
        return fingerprint.toString();
    }

    /**
     * Compares the certificate the peer sent with the fingerprint it announced; on a mismatch the
     * listener is told and the handshake ends with a bad_certificate alert.
     */
    public static void checkCertificateChain(TlsCertificate[] chain, AlertListener listener) throws IOException {
        String expected = listener.getFingerprint();
        if (chain == null || chain.length == 0) {
            return;
        }
        // With no announced fingerprint the handshake fails.
        if (expected == null) {
            throw new TlsFatalAlert(AlertDescription.bad_certificate);
        }
        // Splits "sha-256 AB:CD:..." into the hash name and the hex. Extra whitespace between them
        // is allowed.
        String[] parts = expected.trim().split("\\s+", 2);
        if (parts.length < 2) {
            throw new TlsFatalAlert(AlertDescription.bad_certificate);
        }
        // Only the first certificate of the chain is checked.
        String actual = computeFingerprint(parts[0], chain[0]);
        // Case is ignored since the computed value is upper-case.
        if (!actual.equalsIgnoreCase(parts[1])) {
            listener.onWrongFingerprint(parts[1], actual);
            throw new TlsFatalAlert(AlertDescription.bad_certificate);
        }
    }

    /**
     * @param client  true for the credentials of a DTLS client, false for a server
     * @param request the certificate request of the server, used by a client only
     * @return signing credentials of the local certificate.
     */
    public static TlsCredentialedSigner createClientCredentials(TlsContext context, boolean client,
                                                                CertificateRequest request) throws IOException {
        SignatureAndHashAlgorithm algorithm = null;
        // Only TLS 1.2 names the signature algorithm. Otherwise null is passed.
        if (TlsUtils.isTLSv12(context)) {
            algorithm = SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa);
            // The key is P-256 ECDSA, so a server list without ECDSA with SHA-256 fails the
            // client.
            if (client && request != null && request.getSupportedSignatureAlgorithms() != null
                    && !request.getSupportedSignatureAlgorithms().contains(algorithm)) {
                throw new TlsFatalAlert(AlertDescription.handshake_failure);
            }
        }
        // The context crypto must be a BcTlsCrypto or the cast throws.
        BcTlsCrypto crypto = (BcTlsCrypto) context.getCrypto();
        // The crypto only matters on the first call, which makes the certificate.
        CertificateProvider provider = CertificateProvider.getInstance(crypto);
        return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto,
                provider.getPrivateKey(), provider.getCertificate(), algorithm);
    }
}
