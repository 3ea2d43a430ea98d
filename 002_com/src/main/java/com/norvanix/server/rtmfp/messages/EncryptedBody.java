/*
 * RtmfpMessage subtype that EncryptedChunk wraps around the encrypted bytes; its describe returns
 * an empty string, so its toString does too.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;

public class EncryptedBody extends RtmfpMessage {

    public EncryptedBody() {
    }

    public EncryptedBody(byte[] data) {
        super(data);
    }

    @Override
    public void parse() {
        PacketBuffer buffer = new PacketBuffer(data, data.length);
    }

    @Override
    public String describe() {
        return "";
    }
}
