/*
 * Builds the bodiless type 1 in-session message: encode returns just the bytes from
 * serializeHeader.
 */
package com.norvanix.server.rtmfp.message;

public class TypeOneMessage extends InSessionRequest {


    public TypeOneMessage() {
        this.type = 1;
    }

    @Override
    public byte[] encode(boolean serializeHeader) {
        byte[] buf = serializeHeader(serializeHeader);
        return buf;
    }
}
