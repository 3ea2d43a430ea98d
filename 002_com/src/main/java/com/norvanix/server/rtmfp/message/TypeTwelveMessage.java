/*
 * Builds the bodiless type 12 in-session message: encode returns just the bytes from
 * serializeHeader.
 */
package com.norvanix.server.rtmfp.message;

public class TypeTwelveMessage extends InSessionRequest {

    public TypeTwelveMessage() {
        this.type = 12;
    }

    @Override
    public byte[] encode(boolean serializeHeader) {
        byte[] buf = serializeHeader(serializeHeader);
        return buf;
    }

}
