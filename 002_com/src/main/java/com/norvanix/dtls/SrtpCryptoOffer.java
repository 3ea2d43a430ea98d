package com.norvanix.dtls;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;

/**
 * The SRTP keys a session agreed on: the one the peer protects its packets with and the one the
 * local side protects its packets with.
 */
public class SrtpCryptoOffer {

    private final SrtpCryptoAttribute inCrypto;
    private final SrtpCryptoAttribute outCrypto;

    /**
     * The order of the arguments matters: the incoming key comes first, then the outgoing one.
     * Swapped keys would make neither direction decrypt.
     */
    public SrtpCryptoOffer(SrtpCryptoAttribute inCrypto, SrtpCryptoAttribute outCrypto) {
        this.inCrypto = inCrypto;
        this.outCrypto = outCrypto;
    }

    /**
     * @return the key of incoming packets.
     */
    public SrtpCryptoAttribute getInCrypto() {
        return inCrypto;
    }

    /**
     * @return the key of outgoing packets.
     */
    public SrtpCryptoAttribute getOutCrypto() {
        return outCrypto;
    }
}
