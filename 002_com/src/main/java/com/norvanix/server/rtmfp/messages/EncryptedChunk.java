/*
 * Describes a byte[] value by wrapping it in an EncryptedBody, parsing it and appending that
 * body's text after a fixed header; the body's text is empty, so only the header shows.
 */
package com.norvanix.server.rtmfp.messages;

public class EncryptedChunk extends Chunk {
    public EncryptedChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("----- Encrypted part ----- ");
        EncryptedBody body = new EncryptedBody((byte[]) value);
        body.parse();
        sb.append(body.toString());
        return sb.toString();
    }
}
