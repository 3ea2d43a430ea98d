package com.norvanix.server.rtmfp.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RTMFP packet cipher: AES-128 in CBC mode with a zero IV and no padding; the key is the first 16
 * bytes of the session key.
 */
public class RtmfpCipher {

    public enum CipherMode {
        ENCRYPT,
        DECRYPT
    }

    private static final int KEY_SIZE = 16;
    private final SecretKeySpec key;
    private final CipherMode mode;

    public RtmfpCipher(byte[] key, CipherMode mode) {
        // Arrays.copyOf cuts a longer key to 16 bytes and pads a shorter one with zeros, so any
        // key length yields AES-128.
        this.key = new SecretKeySpec(Arrays.copyOf(key, KEY_SIZE), "AES");
        this.mode = mode;
    }

    public CipherMode getMode() {
        return mode;
    }

    /**
     * Runs the cipher in its mode over length bytes (whole 16-byte blocks) of data.
     *
     * @return the result, or null when the data can not be processed
     */
    public byte[] decrypt(byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // Each call gets a fresh Cipher and a zero IV. Every packet stands alone, and no CBC
            // state carries from one call to the next.
            cipher.init(mode == CipherMode.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            // With NoPadding, a length that is not a multiple of 16 throws, which ends in the null
            // return. Callers must pad first.
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
