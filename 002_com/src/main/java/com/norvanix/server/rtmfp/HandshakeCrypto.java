package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.crypto.KeyExchange;
import com.norvanix.server.rtmfp.crypto.RtmfpCipher;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RTMFP packet and handshake primitives: packet sizes, the 16-bit ones' complement checksum,
 * decryption with checksum check, the 1024-bit Diffie-Hellman exchange (the RFC 2409 second
 * Oakley group), HMAC-SHA256 session key derivation, timestamps in 4 ms units, and the key of the
 * handshake packets.
 */
public final class HandshakeCrypto {

    /**
     * Public keys and shared secrets are always 128 bytes, the size of the 1024-bit prime.
     */
    public static final int PUBLIC_KEY_SIZE = 128;
    public static final int MAX_PACKET_SIZE = 1192;
    /**
     * These limits all equal MAX_PACKET_SIZE; changing it changes all of them.
     */
    public static final int PACKET_SIZE = MAX_PACKET_SIZE;
    public static final int MAX_MESSAGE_SIZE = MAX_PACKET_SIZE;
    public static final int BUFFER_SIZE = MAX_PACKET_SIZE;
    /**
     * Key of the packets of session 0, the handshake, both ways (the protocol's fixed key).
     */
    public static final byte[] HANDSHAKE_KEY = "Adobe Systems 02".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    private static final BigInteger PRIME = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
                    + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
                    + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger GENERATOR = BigInteger.valueOf(2);
    private static final SecureRandom RANDOM = new SecureRandom();

    private HandshakeCrypto() {
    }

    /**
     * @return the ones' complement of the 16-bit sum of the bytes from the position to the end (a
     * last odd byte counts as the low byte); the position is not moved
     */
    public static short computeChecksum(PacketBuffer reader) {
        byte[] data = reader.getBytes();
        long sum = 0;
        int i = reader.getPosition();
        int end = reader.getLength();
        // Bytes are summed in pairs as big endian 16-bit words.
        for (; i + 1 < end; i += 2) {
            sum += ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
        }
        if (i < end) {
            sum += data[i] & 0xFF;
        }
        // Folds the carries back in twice, since the first fold can carry again: 0x1FFFF folds to
        // 0x10000, and the second fold leaves 0x0001 in the low 16 bits.
        sum = (sum >> 16) + (sum & 0xFFFF);
        sum += sum >> 16;
        return (short) ~sum;
    }

    /**
     * @return true when the first two bytes of the packet are the checksum of the rest
     */
    public static boolean verify(PacketBuffer packet) {
        int position = packet.getPosition();
        // Reading the checksum moves the position past it, so computeChecksum covers only the
        // rest; the position is put back afterwards.
        short expected = packet.readShort();
        boolean valid = expected == computeChecksum(packet);
        packet.setPosition(position);
        return valid;
    }

    /**
     * Decrypts the packet from its position to its end in place.
     *
     * @return true when it decrypted to a packet with a valid checksum
     */
    public static boolean decrypt(RtmfpCipher cipher, PacketBuffer packet) {
        int length = packet.remaining();
        // The data must be whole 16-byte blocks; an empty packet or a partial block is refused
        // without decrypting.
        if (length <= 0 || length % 16 != 0) {
            return false;
        }
        byte[] clear = cipher.decrypt(packet.getBytes(), packet.getPosition(), length);
        if (clear == null) {
            return false;
        }
        // Clear text overwrites the cipher text in the packet's own array before the check, so a
        // packet that fails the checksum still holds the decrypted bytes.
        System.arraycopy(clear, 0, packet.getBytes(), packet.getPosition(), length);
        return verify(packet);
    }

    /**
     * @return a fresh Diffie-Hellman key pair, the public key as 128 big endian bytes
     */
    public static KeyExchange generateKeys() {
        // A random exponent of 1023 bits, so always below the prime.
        BigInteger privateKey = new BigInteger(PRIME.bitLength() - 1, RANDOM);
        BigInteger publicKey = GENERATOR.modPow(privateKey, PRIME);
        // toByteArray may add a leading zero sign byte; computeSharedSecret reads the key back
        // unsigned, so that byte changes nothing.
        return KeyExchange.keyPair(toKeySize(publicKey), privateKey.toByteArray());
    }

    public static byte[] computeSharedSecret(byte[] privateKey, byte[] peerPublicKey) {
        // Both arrays are read as unsigned big endian magnitudes.
        BigInteger secret = new BigInteger(1, peerPublicKey).modPow(new BigInteger(1, privateKey), PRIME);
        return toKeySize(secret);
    }

    /**
     * Key for the packets the initiator sends: HMAC-SHA256(secret, HMAC-SHA256(responder nonce,
     * initiator nonce)).
     */
    public static byte[] deriveDecryptKey(byte[] sharedSecret, byte[] initiatorNonce, int legacyFlag, byte[] responderNonce) {
        // Same nonces as deriveEncryptKey in the opposite order, so one side's encrypt key is the
        // other's decrypt key.
        return hmac(sharedSecret, hmac(responderNonce, initiatorNonce));
    }

    /**
     * Key for the packets the responder sends: HMAC-SHA256(secret, HMAC-SHA256(initiator nonce,
     * responder nonce)).
     */
    public static byte[] deriveEncryptKey(byte[] sharedSecret, byte[] initiatorNonce, int legacyFlag, byte[] responderNonce) {
        return hmac(sharedSecret, hmac(initiatorNonce, responderNonce));
    }

    /**
     * @return the time in RTMFP ticks of 4 ms
     */
    public static int toRtmfpTime(long millis) {
        // E.g. 1000 ms give 250 ticks.
        return (int) (millis / 4);
    }

    public static int computeTimeOffset(long millis) {
        return toRtmfpTime(millis);
    }

    /**
     * @return the current 16-bit RTMFP timestamp
     */
    public static short currentTime() {
        // Only the low 16 bits of the tick count are kept, so it wraps every 65536 ticks, about
        // 262 seconds.
        return (short) toRtmfpTime(System.currentTimeMillis());
    }

    public static short currentTimestamp() {
        return currentTime();
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] toKeySize(BigInteger value) {
        // toByteArray is signed: a value with its top bit set gets a leading zero byte (129 bytes)
        // and a small value fewer bytes. The last 128 bytes are kept, or zeros are padded in
        // front.
        byte[] bytes = value.toByteArray();
        if (bytes.length == PUBLIC_KEY_SIZE) {
            return bytes;
        }
        byte[] out = new byte[PUBLIC_KEY_SIZE];
        int copy = Math.min(bytes.length, PUBLIC_KEY_SIZE);
        System.arraycopy(bytes, bytes.length - copy, out, PUBLIC_KEY_SIZE - copy, copy);
        return out;
    }
}
