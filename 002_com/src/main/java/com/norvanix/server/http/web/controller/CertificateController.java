/*
 * Manages the keystore that backs the WSS endpoint: it lists its aliases, imports an uploaded
 * private key together with previously uploaded certificates, and restores a backup copy. Calls
 * must come in order: one or more upload("public") calls collect certificates into maps on the
 * single shared instance, and a later upload("private") uses them to build a chain. That private
 * import deletes every existing keystore entry, stores a single key entry named after the leaf
 * certificate's CN, writes the file and asks SslContextManager to reinitialise. The collected
 * certificates are discarded only after a successful private import.
 */
package com.norvanix.server.http.web.controller;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.http.errors.HttpCauseException;
import com.norvanix.server.ws.certificates.SslContextManager;
import com.google.common.base.Strings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.Integers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateController {
    private static final Logger log = LoggerFactory.getLogger("CertificateController");

    /**
     * Resolved once at class load from settings; every read and write of the keystore below uses
     * this path.
     */
    public static String WSS_KEYSTORE_FILE = Utils.getFullPath(Settings.WSS_KEYSTORE_FILE.getValue());
    public static String WSS_BACKUP_KEYSTORE_FILE = Utils.getFullPath("conf/wss.jks.backup");
    /**
     * Keyed by subject DN, so a later certificate with the same subject replaces an earlier one
     * but keeps its original insertion position.
     */
    private Map<Principal, X509Certificate> subjectCerts = new LinkedHashMap();
    /**
     * Keyed by issuer DN, so when several uploaded certificates share an issuer only the last one
     * is kept here.
     */
    private Map<Principal, X509Certificate> issuerCerts = new LinkedHashMap();
    /**
     * File names of public uploads that yielded at least one certificate; the failed set collects
     * those that yielded none or threw.
     */
    private Set<String> certificateNames = new LinkedHashSet();
    private Set<String> failCertificateNames = new LinkedHashSet();
    private String domain;
    /**
     * Eager singleton; the static block below runs before getInstance can return, so the "BC"
     * provider is registered before any upload.
     */
    private static final CertificateController controller = new CertificateController();

    public static CertificateController getInstance() {
        return controller;
    }

    static {
        // Aliases the AES-128/192/256 CFB OIDs to the AES AlgorithmParameters, so keys using those
        // modes can be resolved by the provider.
        BouncyCastleProvider bcProvider = new BouncyCastleProvider();
        bcProvider.addAlgorithm(
                "Alg.Alias.AlgorithmParameters." + NISTObjectIdentifiers.id_aes128_CFB
                , "AES");
        bcProvider.addAlgorithm(
                "Alg.Alias.AlgorithmParameters." + NISTObjectIdentifiers.id_aes192_CFB
                , "AES");
        bcProvider.addAlgorithm(
                "Alg.Alias.AlgorithmParameters." + NISTObjectIdentifiers.id_aes256_CFB
                , "AES");
        Security.addProvider(bcProvider);

        // register key sizes for the AES CFB modes in the PEM utilities via reflection
        try {
            // Reflection into a private BouncyCastle map; if it fails, the error is only logged
            // and class initialisation still completes.
            Field keySizes = Class.forName("org.bouncycastle.openssl.jcajce.PEMUtilities").getDeclaredField("KEYSIZES");
            keySizes.setAccessible(true);
            Map<String, Integer> map = (Map<String, Integer>) keySizes.get(null);
            map.put(NISTObjectIdentifiers.id_aes128_CFB.getId(), Integers.valueOf(128));
            map.put(NISTObjectIdentifiers.id_aes192_CFB.getId(), Integers.valueOf(192));
            map.put(NISTObjectIdentifiers.id_aes256_CFB.getId(), Integers.valueOf(256));
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }


    /**
     * Returns {"domains": [aliases]}; any failure, such as a missing file or a wrong password,
     * yields an empty map instead of an exception.
     */
    public Map<String, Object> getInfo() {
        Map<String, Object> map = new HashMap<>();
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(new FileInputStream(WSS_KEYSTORE_FILE), Settings.WSS_KEYSTORE_PASSWORD.getValue().toCharArray());
            map.put("domains", Collections.list(keyStore.aliases()));
        } catch (Exception e) {
            log.error("Exception ", e);
        }
        return map;
    }

    /**
     * An unrecognised fileType returns false without reading the stream.
     */
    public boolean upload(String fileType, String fileName, InputStream inputStream, int size) throws Exception {
        boolean success = false;
        switch (fileType) {
            case "private":
                success = uploadPrivateCert(fileName, inputStream, size);
                break;
            case "public":
                success = uploadPublicCerts(fileName, inputStream);
                break;
        }

        return success;
    }

    /**
     * Requires that public certificates were uploaded earlier; size is used only for DER input,
     * where exactly that many bytes must be readable or readFully throws.
     */
    private boolean uploadPrivateCert(String fileName, InputStream inputStream, int size) throws Exception {
        if (Strings.isNullOrEmpty(fileName)) {
            throw new HttpCauseException("No files were uploaded");
        }

        try {
            PrivateKey key = null;
            try {
                // Matches ".der" anywhere in the name, so "key.der.pem" also takes the DER path;
                // DER keys must be unencrypted PKCS#8 RSA.
                if (fileName.contains(".der")) {
                    DataInputStream stream = new DataInputStream(inputStream);
                    byte[] data = new byte[size];
                    stream.readFully(data);
                    stream.close();

                    KeyFactory fact = KeyFactory.getInstance("RSA");
                    PKCS8EncodedKeySpec keysp = new PKCS8EncodedKeySpec(data);
                    key = fact.generatePrivate(keysp);
                } else {
                    // Only the first PEM object is read; anything other than a key pair or a
                    // PrivateKeyInfo fails the PEMKeyPair cast and ends in the catch below.
                    Object object = new PEMParser(new InputStreamReader(inputStream)).readObject();
                    JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

                if (object instanceof PEMEncryptedKeyPair) {
                    log.error("Can't load encrypted private key, please decrypt it");
                    throw new HttpCauseException("Can't load encrypted private key, please decrypt it");
                } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                    log.error("Can't load encrypted private key, please decrypt it");
                    throw new HttpCauseException("Can't load encrypted private key, please decrypt it");
                } else if (object instanceof PrivateKeyInfo) {
                        key = converter.getPrivateKey((PrivateKeyInfo) object);
                } else {
                        key = converter.getKeyPair((PEMKeyPair) object).getPrivate();
                    log.info("{}", key.getAlgorithm());
                }
                }
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
                throw new HttpCauseException(e.getCause());
            }
            if (key == null) {
                log.error("Can not load private key");
                throw new HttpCauseException("Can't load private key");
            }

            // Existing entries are deleted only in memory; the file changes only at the store on
            // 274, so any failure before then leaves it untouched.
            KeyStore keyStore = KeyStore.getInstance("JKS");

            keyStore.load(new FileInputStream(WSS_KEYSTORE_FILE), Settings.WSS_KEYSTORE_PASSWORD.getValue().toCharArray());

            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String nextElement = (String) aliases.nextElement();
                keyStore.deleteEntry(nextElement);
            }


            // With no prior public upload this throws; the catch at 279 rethrows it, and the
            // loaded maps are left as they were for a retry.
            if (subjectCerts.size() == 0 || issuerCerts.size() == 0) {
                log.error("No Certificate loaded");
                throw new HttpCauseException("No Certificate loaded");
            }
            LinkedList<X509Certificate> Certif = new LinkedList<>();

            // The main certificate is the first one inserted, e.g. the first certificate of the
            // first public upload; removing it keeps the walks below from revisiting it.
            Iterator<X509Certificate> iterator = subjectCerts.values().iterator();
            X509Certificate mainCert = iterator.next();
            iterator.remove();

            // build the chain: issuers after the main certificate, subjects it issued before it
            Certif.add(mainCert);
            X509Certificate certificate = mainCert;
            while (subjectCerts.get(certificate.getIssuerDN()) != null) {
                certificate = subjectCerts.remove(certificate.getIssuerDN());
                Certif.add(certificate);
            }

            certificate = mainCert;
            while (issuerCerts.get(certificate.getSubjectDN()) != null) {
                certificate = issuerCerts.remove(certificate.getSubjectDN());
                Certif.add(0, certificate);
            }
            Certificate[] chain = new Certificate[Certif.size()];
            int j = 0;

            for (Certificate cert : Certif) {
                String subject = ((X509Certificate) cert).getSubjectX500Principal().getName();
                chain[j] = cert;
                j++;
            }
            // The alias is the CN of chain[0]; a subject without a CN makes the [0] index throw,
            // which the catch at 279 reports.
            X500Name x500name = new JcaX509CertificateHolder(((X509Certificate) chain[0])).getSubject();
            RDN cn = x500name.getRDNs(BCStyle.CN)[0];
            domain = IETFUtils.valueToString(cn.getFirst().getValue());

            // The key entry uses the certificate password while the file uses the keystore
            // password; after the deletions above it is the only entry.
            keyStore.setKeyEntry(domain, key, Settings.WSS_CERT_PASSWORD.getValue().toCharArray(), chain);
            keyStore.store(new FileOutputStream(WSS_KEYSTORE_FILE), Settings.WSS_KEYSTORE_PASSWORD.getValue().toCharArray());

            // Reinitialisation runs only after the new file is written, so the SSL context is
            // rebuilt from the updated keystore.
            applyCertificates();

            log.info("Certificates have been imported.");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new HttpCauseException(e.getMessage());
        }

        // The collected certificates are cleared only on success; every failure path throws before
        // this point.
        clearLoadedCerts();
        return true;
    }

    /**
     * Either returns true or throws; a stream holding no certificates still returns true but is
     * recorded under failCertificateNames.
     */
    private boolean uploadPublicCerts(String fileName, InputStream inputStream) throws Exception {
        if (Strings.isNullOrEmpty(fileName)) {
            throw new HttpCauseException("No files were uploaded");
        }
        try {
            // generateCertificates can return several certificates from one stream, for example a
            // PEM bundle with a whole chain.
            Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X509").generateCertificates(inputStream);
            log.info("Certificate '" + fileName + "' has been uploaded");
            for (Certificate cert : certificates) {
                if (cert instanceof X509Certificate) {
                    X509Certificate certificateData = (X509Certificate) cert;
                    subjectCerts.put(certificateData.getSubjectDN(), certificateData);
                    issuerCerts.put(certificateData.getIssuerDN(), certificateData);
                }
            }

            if (certificates.size() > 0) {
                certificateNames.add(fileName);
            } else {
                failCertificateNames.add(fileName);
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            failCertificateNames.add(fileName);
            throw new HttpCauseException(e.getMessage());
        } finally {
            // The caller's stream is closed whatever the outcome; a close failure is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return true;
    }

    /**
     * Fresh collections are assigned rather than the existing ones cleared.
     */
    private void clearLoadedCerts() {
        subjectCerts = new LinkedHashMap<>();
        issuerCerts = new LinkedHashMap<>();
        certificateNames = new LinkedHashSet<>();
        failCertificateNames = new LinkedHashSet<>();
    }

    private void applyCertificates() {
        SslContextManager.getInstance().reinit();
    }

    public boolean resetToDefaultCertificate() {
        try {
            log.info("Reset to default certificates");
            // Overwrites the live keystore with the backup; on any failure it returns false and
            // skips the reinitialisation. The uploaded certificate maps are not touched.
            FileUtils.copyFile(new File(WSS_BACKUP_KEYSTORE_FILE), new File(WSS_KEYSTORE_FILE));
            applyCertificates();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            return false;
        }
        return true;
    }
}
