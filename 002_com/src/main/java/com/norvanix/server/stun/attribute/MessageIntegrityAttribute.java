/*
 * Produces and checks the 20-byte HMAC-SHA1 value of the MESSAGE-INTEGRITY attribute.
 * computeIntegrity keys the HMAC with the MD5 digest of a fixed credential string and stores the
 * result for encode. decode reads a received HMAC, which verifyIntegrity then compares with one
 * recomputed over the signed bytes. computeHmacSha1 is the shared primitive and can reuse a Mac
 * passed in by the caller.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.sdk.setting.Settings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jboss.netty.buffer.ChannelBuffer;

import com.norvanix.server.stun.StunAttribute;

//MESSAGE-INTEGRITY
public class MessageIntegrityAttribute extends StunAttribute {

    /**
     * Built once at class load from fixed parts and a setting value, so changes to that setting
     * after loading are not seen.
     */
    private static final String credentialSeed =
            "turnuser" +
                    ":" +
                    "-p" +
                    ":" +
                    Settings.TURN_PASSWORD.getValue();
    private static final byte[] credentialKey = credentialSeed.getBytes(StandardCharsets.UTF_8);
    /**
     * HMAC-SHA1 algorithm name.
     */
    public static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    byte[] hmacBuffer;
    /**
     * Sized for the 20-byte SHA-1 output; computeIntegrity replaces it and decode fills it in
     * place.
     */
    private byte[] hmac = new byte[20];

    public MessageIntegrityAttribute() {
        super(MESSAGE_INTEGRITY);
    }

    public static byte[] computeHmacSha1(byte[] data, int offset, int length, byte[] key, Mac mac)
            throws IllegalArgumentException {
        byte[] macBytes = null;
        try {
            // Get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1_ALGORITHM);

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            if (mac == null) mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            // Only data[offset, offset+length) is signed. Any failure, such as a bad range or key,
            // is rethrown as IllegalArgumentException.
            byte[] dataCopy = new byte[length];
            System.arraycopy(data, offset, dataCopy, 0, length);
            // compute the result
            macBytes = mac.doFinal(dataCopy);

        } catch (Exception e) {
            throw new IllegalArgumentException("Could not create HMAC-SHA1 request encoding:\n", e);
        }

        return macBytes;
    }

    @Override
    public ByteBuffer encode() {
        int attrLength = 4 + 20;

        ByteBuffer buf = ByteBuffer.allocate(attrLength);
        buf.putChar(this.getType());
        buf.putShort((short) 20);
        buf.put(this.hmac);
        buf.rewind();
        return buf;
    }

    public void computeIntegrity(byte[] packetStart, int offset, int length) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The HMAC key is the 16-byte MD5 digest of the credential bytes, computed again on each
        // call.
        byte[] md5Credetials = md5.digest(credentialKey);

        Mac mac = createMac();
        this.hmac = computeHmacSha1(packetStart, offset, length, md5Credetials, mac);
    }

    /**
     * Tells whether the HMAC read by decode is the one computed over the message bytes before this
     * attribute, with the header length counting up to the end of this attribute.
     */
    public boolean verifyIntegrity(byte[] signedBytes) {
        // Works on a copy so the caller's bytes are left untouched. signedBytes holds the 20-byte
        // header and the attributes before this one, so the header length becomes
        // signedBytes.length - 20 + 24; for example, 56 bytes give 60.
        ByteBuffer bb = ByteBuffer.wrap(signedBytes.clone());
        bb.putShort(2, (short) (signedBytes.length + 4));
        MessageIntegrityAttribute expected = new MessageIntegrityAttribute();
        expected.computeIntegrity(bb.array(), 0, signedBytes.length);
        return MessageDigest.isEqual(expected.hmac, hmac);
    }

    private Mac createMac() {
        try {
            return Mac.getInstance(HMAC_SHA1_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Can not create mac");
        }
        return null;
    }

    @Override
    public StunAttribute decode(ChannelBuffer buf) {
        super.decode(buf);
        buf.readBytes(this.hmac);
        return this;
    }
}
