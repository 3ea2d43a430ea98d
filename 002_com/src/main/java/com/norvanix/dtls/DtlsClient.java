/*
 * DTLS client for an SRTP key exchange, built on the Bouncy Castle TLS client. The protocol calls
 * its hooks during the handshake: it offers the use_srtp extension, picks the protocol versions,
 * checks the server certificate chain and may supply client credentials. When the handshake
 * completes it derives SRTP keying material from the master secret and keeps it for
 * getKeyingMaterial. Alerts raised locally or received from the peer go to the alert listener,
 * which the certificate check also receives.
 */
package com.norvanix.dtls;

import ch.imvs.sdes4j.srtp.SrtpCryptoSuite;

import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;

import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SecurityParameters;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsSecret;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtlsClient extends DefaultTlsClient
{
    private final static Logger LOG = LoggerFactory.getLogger("NorvanixTlsClient");
    /** SrtpCryptoSuite instance representing AES_CM_128_HMAC_SHA1_80.
     *  Used to determine key length for dtls extraction */
    public static final SrtpCryptoSuite srtpCryptoSuite = new SrtpCryptoSuite("AES_CM_128_HMAC_SHA1_80");
    /** Key length required for SRTP */
    public static final int KEYING_MATERIAL_LENGTH = srtpCryptoSuite.getEncKeyLength() + (srtpCryptoSuite.getSaltKeyLength() / 4);

    /** Chosen SRTP crypto parameters */
    private UseSRTPData useSrtpData;
    /**
     * Receives every raised or received alert and is also handed to the server certificate chain
     * check.
     */
    private AlertListener alertListener;
    /** DTLS exported key */
    private byte[] keyingMaterial;
    /**
     * When true, getSupportedVersions offers only DTLS 1.0, whatever the global setting says.
     */
    private boolean forceDtls10;
    
    /**
     * The SecureRandom feeds the Bouncy Castle crypto backend the handshake draws its randomness
     * from; useSrtpData is the SRTP profile list sent in the use_srtp extension unless the parent
     * table already has one.
     */
    public DtlsClient(UseSRTPData useSrtpData, AlertListener alertListener, SecureRandom secureRandom, boolean forceDtls10)
    {
        super(new BcTlsCrypto(secureRandom));
        this.useSrtpData = useSrtpData;
        this.alertListener = alertListener;
        this.forceDtls10 = forceDtls10;
    }

    /**
     * Null until notifyHandshakeComplete has run; afterwards it holds the KEYING_MATERIAL_LENGTH
     * bytes exported for this connection.
     */
    public byte[] getKeyingMaterial()
    {
        return keyingMaterial;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Hashtable getClientExtensions() throws IOException
    {
            // The parent's table may be null, and the use_srtp entry is only added when absent, so
            // an extension the parent already set is kept as is.
            Hashtable clientExtensions = super.getClientExtensions();
            if (TlsSRTPUtils.getUseSRTPExtension(clientExtensions) == null)
            {
                // A new table is needed when the parent returned none, or adding the extension
                // would have nowhere to go.
                if (clientExtensions == null)
                {
                    clientExtensions = new Hashtable();
                }
                TlsSRTPUtils.addUseSRTPExtension(clientExtensions, useSrtpData);
            }
            return clientExtensions;
    }

    @Override
    public void notifyHandshakeComplete() throws IOException
    {
        // Exporting here, while the connection's security parameters and master secret are in
        // place, is what makes getKeyingMaterial non-null afterwards.
        keyingMaterial = exportKeyingMaterial();
    }

    /**
     * RFC 5705: Transport Layer Security (TLS) Extensions Generate keying material for srtp key exchange
     *
     * @return exported keying material (DTLS) for srtp key extraction
     */
    private byte[] exportKeyingMaterial()
    {
        // The peer must use the same label and the same seed order to derive matching keys, so
        // changing either breaks the SRTP key agreement.
        final String asciiLabel = "EXTRACTOR-dtls_srtp";  

        byte[] context_value = null;
        int length = KEYING_MATERIAL_LENGTH;

        SecurityParameters security_parameters = context.getSecurityParametersConnection();
        // The parameters are null before the handshake completes, so an early call fails with this
        // IllegalStateException instead of a NullPointerException further down.
        if (null == security_parameters)
        {
            throw new IllegalStateException("Export of key material unavailable before handshake completion");
        }
        // construct seed from client and server random, concatenated as follows:
        byte[] client = security_parameters.getClientRandom();
        byte[] server = security_parameters.getServerRandom();
        // The seed is the client random followed by the server random; TLS randoms are 32 bytes
        // each, giving a 64-byte seed.
        int seedlen = client.length + server.length;
        byte[] seed = new byte[seedlen];
        int seedIndex = 0;
        System.arraycopy(client, 0, seed, seedIndex, client.length);
        seedIndex += client.length;
        System.arraycopy(server, 0, seed, seedIndex, server.length);
        seedIndex += server.length;

        // The running index must end exactly at the computed length; a mismatch is reported rather
        // than feeding a partly filled seed to the PRF.
        if (seedIndex != seedlen) {
            throw new IllegalStateException("error in calculation of seed for export");
        }

        TlsSecret tlsSecret = security_parameters
                .getMasterSecret();

        // Runs the negotiated version's PRF over master secret, label and seed, asking for
        // KEYING_MATERIAL_LENGTH bytes; extract returns them as a byte array.
        return TlsUtils.PRF(security_parameters, tlsSecret, asciiLabel, seed, length)
                .extract();
    }

    @Override
    public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause)
    {
        // Locally raised alerts keep their message and cause for the listener.
        alertListener.onAlert(alertLevel, alertDescription, message, cause);
    }

    @Override
    public void notifyAlertReceived(short alertLevel, short alertDescription)
    {
        // A received alert carries only level and description, so message and cause are passed as
        // null.
        alertListener.onAlert(alertLevel, alertDescription, null, null);
    }

    public ProtocolVersion[] getSupportedVersions() {
        // Either the constructor flag or the global setting restricts the offer to DTLS 1.0.
        if (forceDtls10 || Settings.DTLS_FORCE_VERSION_0.getValue()) {
            return new ProtocolVersion[] { ProtocolVersion.DTLSv10 };
        }
        // Otherwise DTLS 1.2 down to 1.0 is offered, highest first, and the server picks.
        return ProtocolVersion.DTLSv12.downTo(ProtocolVersion.DTLSv10);
    }
    
    public TlsAuthentication getAuthentication() throws IOException
    {
        // A fresh authentication object per call; both callbacks use this client's alert listener
        // and context.
        return new TlsAuthentication()
        {
            public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException
            {
                TlsCertificate[] chain = serverCertificate.getCertificate().getCertificateList();
                LOG.info("Received server certificate chain of length " + chain.length);
                // The chain is logged by length and then checked with the alert listener; an
                // exception thrown here ends the handshake.
                CertificateHelper.checkCertificateChain(chain, alertListener);
            }

            public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException
            {
                short[] certificateTypes = certificateRequest.getCertificateTypes();
                // A request without certificate types gets no credentials, so the client answers
                // without a certificate.
                if (certificateTypes == null)
                    return null;
                // The first ECDSA or RSA signing type found decides, with the same credential call
                // for both; a request listing only other types gets null.
                for(short certificateType : certificateTypes) {
                    if (certificateType == ClientCertificateType.ecdsa_sign || certificateType == ClientCertificateType.rsa_sign) {
                        return CertificateHelper.createClientCredentials(context, true, certificateRequest);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Returns the context Bouncy Castle assigns at init, giving callers the negotiated security
     * parameters after the handshake.
     */
    public TlsContext getTlsContext()
    {
        return context;
    }
}
