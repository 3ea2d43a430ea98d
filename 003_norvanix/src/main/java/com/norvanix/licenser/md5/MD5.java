package com.norvanix.licenser.md5;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Incremental MD5 digest: feed text with Update, read the digest of all text so far as lower-case
 * hexadecimal with asHex.
 */
public class MD5 {

    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    public void Update(String text) {
        // UTF-8 keeps the digest the same whatever the platform's default charset.
        digest.update(text.getBytes(StandardCharsets.UTF_8));
    }

    public String asHex() {
        byte[] hash;
        try {
            // Digests a clone so the running state survives: asHex can be called again and later
            // Update calls still extend the same text.
            hash = ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Two digits per byte keep leading zeros, giving always 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
