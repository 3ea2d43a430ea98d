package com.norvanix.media.codec;

/**
 * Decoding half of a codec that delegates its coding to a separate object.
 */
public interface CodecDecoder {

    /**
     * Has the same signature as Codec.decode, so a codec can pass its call straight through.
     */
    byte[] decode(byte[] data) throws CodecException;
}
