/*
 * Makes a P-256 key pair and a self-signed X.509 certificate over it, wrapped as a bctls
 * certificate chain with one entry. getInstance keeps one such pair per process, created lazily
 * under the class lock. generate makes a fresh pair on each call and does not store it. The
 * handshake code reads the private key and the chain from the shared instance to sign, and the
 * fingerprint code hashes chain entry 0.
 */
package com.norvanix.dtls;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcECContentSignerBuilder;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCrypto;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * Self-signed ECDSA (P-256) certificate that DTLS-SRTP uses to authenticate: peers check it against
 * the fingerprint announced in the SDP, so no certificate authority takes part.
 */
public class CertificateProvider {

    /**
     * Thirty days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
     */
    private static final long VALIDITY_MS = 30L * 24 * 60 * 60 * 1000;
    /**
     * Set once by getInstance and read only under its lock.
     */
    private static CertificateProvider instance;

    private final AsymmetricKeyParameter privateKey;
    private final Certificate certificate;

    private CertificateProvider(AsymmetricKeyParameter privateKey, Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    /**
     * @param crypto crypto the certificate is read with, null for a new one.
     * @return the certificate of this process, made on the first call.
     */
    public static synchronized CertificateProvider getInstance(TlsCrypto crypto) throws IOException {
        // The crypto of the first call decides how the shared certificate is wrapped; crypto
        // passed on later calls is ignored.
        if (instance == null) {
            instance = generate(crypto);
        }
        return instance;
    }

    /**
     * @param crypto crypto the certificate is read with, null for a new one.
     * @return a new key pair and self-signed certificate.
     */
    public static CertificateProvider generate(TlsCrypto crypto) throws IOException {
        SecureRandom random = new SecureRandom();
        X9ECParameters curve = ECNamedCurveTable.getByOID(SECObjectIdentifiers.secp256r1);
        ECDomainParameters domain = new ECNamedDomainParameters(SECObjectIdentifiers.secp256r1, curve);
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, random));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();

        long now = System.currentTimeMillis();
        // Issuer and subject are the same name, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=WebRTC");
        // The serial is 64 random bits and never negative. Validity runs from 30 days before
        // creation to 30 days after, a 60-day span around now, so a peer whose clock is somewhat
        // behind still accepts it.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, new BigInteger(64, random),
                new Date(now - VALIDITY_MS), new Date(now + VALIDITY_MS), name,
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keyPair.getPublic()));
        try {
            AlgorithmIdentifier signature = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withECDSA");
            // The digest identifier is derived from the signature identifier, giving SHA-256 for
            // SHA256withECDSA.
            AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(signature);
            ContentSigner signer = new BcECContentSignerBuilder(signature, digest).build(keyPair.getPrivate());
            X509CertificateHolder holder = builder.build(signer);
            // A null crypto, or one of another kind, leads to a new BcTlsCrypto built on the same
            // random source.
            BcTlsCrypto bcCrypto = crypto instanceof BcTlsCrypto ? (BcTlsCrypto) crypto : new BcTlsCrypto(random);
            TlsCertificate tlsCertificate = new BcTlsCertificate(bcCrypto, holder.toASN1Structure());
            return new CertificateProvider(keyPair.getPrivate(), new Certificate(new TlsCertificate[] {tlsCertificate}));
        } catch (OperatorCreationException e) {
            // OperatorCreationException is wrapped so callers deal with IOException alone.
            throw new IOException("Failed to sign the DTLS certificate", e);
        }
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public AsymmetricKeyParameter getPrivateKey() {
        return privateKey;
    }
}
