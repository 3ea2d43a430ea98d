package com.norvanix.server.rtmfp.crypto;

/**
 * A pair of keys of the handshake: the session's decrypt and encrypt keys, or a Diffie-Hellman
 * public / private key pair.
 */
public class KeyExchange {

    /**
     * These fields hold decrypt and encrypt keys, or public and private keys. The getters don't
     * check which kind of pair this is.
     */
    private final byte[] first;
    private final byte[] second;

    public KeyExchange(byte[] decryptKey, byte[] encryptKey) {
        this.first = decryptKey;
        this.second = encryptKey;
    }

    /**
     * The public key lands in the decrypt slot, so getDecryptKey on such a pair returns the public
     * key.
     */
    public static KeyExchange keyPair(byte[] publicKey, byte[] privateKey) {
        return new KeyExchange(publicKey, privateKey);
    }

    public byte[] getDecryptKey() {
        return first;
    }

    public byte[] getEncryptKey() {
        return second;
    }

    public byte[] getPublicKey() {
        return first;
    }

    public byte[] getPrivateKey() {
        return second;
    }
}
