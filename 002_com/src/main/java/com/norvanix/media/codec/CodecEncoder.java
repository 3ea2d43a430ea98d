package com.norvanix.media.codec;

/**
 * Encoding half of a codec that delegates its coding to a separate object.
 */
public interface CodecEncoder {

    byte[] encode(byte[] rawData) throws CodecException;

    /**
     * Both methods have the same signatures as in Codec, so a codec can forward them unchanged.
     */
    byte[] getEncoderExtradata() throws CodecException;
}
