package com.norvanix.srtp;

/**
 * Protects packets going out and unprotects packets coming in.
 */
public interface MediaTransformer {

    /**
     * @return the protected packet
     */
    RawPacket transform(RawPacket packet);

    /**
     * @return the clear packet, or null when the packet does not authenticate
     */
    RawPacket reverseTransform(RawPacket packet);
}
