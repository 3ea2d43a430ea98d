/*
 * Drives the server role of a bctls DTLS handshake. During the handshake, the client's use_srtp
 * offer is matched against the local profiles and the reply names the chosen one. The client's
 * certificate is checked through CertificateHelper against the fingerprint the AlertListener
 * gives, and the local P-256 certificate signs. After the handshake the exported keying material
 * is kept for getKeyingMaterial, and every alert, raised or received, goes to the listener.
 */
package com.norvanix.dtls;

import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * Server side of the DTLS-SRTP handshake (RFC 5764): agrees on an SRTP protection profile through
 * the use_srtp extension, asks the client for its certificate to check it against the SDP
 * fingerprint, and exports the SRTP keying material once the handshake is done.
 */
public class DtlsSrtpServer extends DefaultTlsServer {

    private final UseSRTPData useSrtpData;
    private final AlertListener alertListener;
    /**
     * -1 until processClientExtensions picks a profile, so that method must run before
     * getServerExtensions.
     */
    private int selectedProfile = -1;
    /**
     * Null until notifyHandshakeComplete has run.
     */
    private byte[] keyingMaterial;

    public DtlsSrtpServer(UseSRTPData useSrtpData, AlertListener alertListener, SecureRandom secureRandom) {
        super(new BcTlsCrypto(secureRandom));
        this.useSrtpData = useSrtpData;
        this.alertListener = alertListener;
    }

    public byte[] getKeyingMaterial() {
        return keyingMaterial;
    }

    public TlsContext getTlsContext() {
        return context;
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
        // The setting limits the handshake to DTLS 1.0; otherwise DTLS 1.2 and 1.0 are both
        // offered, as DTLS has no version 1.1.
        if (Settings.DTLS_FORCE_VERSION_0.getValue()) {
            return new ProtocolVersion[] {ProtocolVersion.DTLSv10};
        }
        return ProtocolVersion.DTLSv12.downTo(ProtocolVersion.DTLSv10);
    }

    /**
     * The certificate is ECDSA, so only ECDHE_ECDSA suites can be served.
     */
    @Override
    protected int[] getSupportedCipherSuites() {
        // The list is filtered down to the suites the crypto supports.
        return TlsUtils.getSupportedCipherSuites(getCrypto(), new int[] {
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA});
    }

    @Override
    protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException {
        // As a server there is no certificate request to check, hence false and null; under DTLS
        // 1.2 the signer uses SHA-256 with ECDSA.
        return CertificateHelper.createClientCredentials(context, false, null);
    }

    /**
     * Picks the first protection profile of ours that the client offers.
     */
    @Override
    public void processClientExtensions(Hashtable clientExtensions) throws IOException {
        super.processClientExtensions(clientExtensions);
        // A client that sends no use_srtp extension cannot key SRTP, so the handshake fails.
        UseSRTPData offered = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
        if (offered == null) {
            throw new TlsFatalAlert(AlertDescription.handshake_failure);
        }
        // Local order wins: with local profiles [A, B] and a client offer of [B, A], A is chosen.
        for (int profile : useSrtpData.getProtectionProfiles()) {
            for (int clientProfile : offered.getProtectionProfiles()) {
                if (profile == clientProfile) {
                    selectedProfile = profile;
                    return;
                }
            }
        }
        throw new TlsFatalAlert(AlertDescription.handshake_failure);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Hashtable getServerExtensions() throws IOException {
        Hashtable serverExtensions = super.getServerExtensions();
        if (serverExtensions == null) {
            serverExtensions = new Hashtable();
        }
        // The use_srtp extension always carries an MKI field, which is empty when none is set
        // locally.
        byte[] mki = useSrtpData.getMki() != null ? useSrtpData.getMki() : TlsUtils.EMPTY_BYTES;
        // The reply lists only the one selected profile.
        TlsSRTPUtils.addUseSRTPExtension(serverExtensions, new UseSRTPData(new int[] {selectedProfile}, mki));
        return serverExtensions;
    }

    @Override
    public CertificateRequest getCertificateRequest() throws IOException {
        // The client may sign with either ECDSA or RSA.
        short[] types = new short[] {ClientCertificateType.ecdsa_sign, ClientCertificateType.rsa_sign};
        // Signature algorithms go into the request only under DTLS 1.2, because a DTLS 1.0 request
        // has no such field.
        Vector algorithms = TlsUtils.isTLSv12(context) ? TlsUtils.getDefaultSupportedSignatureAlgorithms(context) : null;
        return new CertificateRequest(types, algorithms, null);
    }

    @Override
    public void notifyClientCertificate(Certificate clientCertificate) throws IOException {
        // A mismatch, or no announced fingerprint at all, ends the handshake with bad_certificate.
        CertificateHelper.checkCertificateChain(clientCertificate.getCertificateList(), alertListener);
    }

    @Override
    public void notifyHandshakeComplete() throws IOException {
        super.notifyHandshakeComplete();
        // RFC 5764, 4.2: the keys come from the TLS exporter with this label and no context
        keyingMaterial = context.exportKeyingMaterial("EXTRACTOR-dtls_srtp", null, DtlsClient.KEYING_MATERIAL_LENGTH);
    }

    @Override
    public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause) {
        // Alerts raised locally carry a message and a cause; alerts received from the peer have
        // only a level and a description, hence the nulls below.
        alertListener.onAlert(alertLevel, alertDescription, message, cause);
    }

    @Override
    public void notifyAlertReceived(short alertLevel, short alertDescription) {
        alertListener.onAlert(alertLevel, alertDescription, null, null);
    }
}
