/*
 * Builds the bodiless type 76 in-session message: encode returns just the bytes from
 * serializeHeader.
 */
package com.norvanix.server.rtmfp.message;

public class TypeSeventySixMessage extends InSessionRequest {


    public TypeSeventySixMessage() {
        this.type = 76;
    }

    @Override
    public byte[] encode(boolean serializeHeader) {
        byte[] buf = serializeHeader(serializeHeader);
        return buf;
    }

}
