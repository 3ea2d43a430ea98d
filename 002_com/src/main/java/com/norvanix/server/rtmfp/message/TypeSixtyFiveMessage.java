/*
 * Builds the bodiless type 65 in-session message: encode returns just the bytes from
 * serializeHeader.
 */
package com.norvanix.server.rtmfp.message;

public class TypeSixtyFiveMessage extends InSessionRequest {


    public TypeSixtyFiveMessage() {
        this.type = 65;
    }

    @Override
    public byte[] encode(boolean serializeHeader) {
        byte[] buf = serializeHeader(serializeHeader);
        return buf;
    }

}
