package com.norvanix.srtp.crypto.aes;

import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Implementation behind the AES ciphers of SRTP: the JDK's own (JCE) or BouncyCastle's (BC).
 */
public enum CryptoProvider {
    BC,
    JCE;

    /**
     * BouncyCastle is passed as an object, so it need not be registered with the JCE.
     */
    private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

    /**
     * @return a new cipher of the transformation from this provider
     */
    public Cipher getCipher(String transformation) throws GeneralSecurityException {
        // JCE takes the first installed provider that supports the transformation.
        return this == BC ? Cipher.getInstance(transformation, BOUNCY_CASTLE) : Cipher.getInstance(transformation);
    }
}
