/*
 * Builds the bodiless type 24 in-session message: encode returns just the bytes from
 * serializeHeader.
 */
package com.norvanix.server.rtmfp.message;

public class TypeTwentyFourMessage extends InSessionRequest {


    public TypeTwentyFourMessage() {
        this.type = 24;
    }

    @Override
    public byte[] encode(boolean serializeHeader) {
        byte[] buf = serializeHeader(serializeHeader);
        return buf;
    }

}
