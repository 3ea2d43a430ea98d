/*
 * Holds a raw packet and an ordered list of chunks. describe prints a length header, then each
 * chunk's own description on its own line, then a hex dump of the whole packet. parse fills the
 * list from the bytes, and callers may also add chunks by hand.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class RtmfpMessage {
    protected byte[] data;
    private PacketBuffer parser;
    /**
     * Chunks are kept in insertion order; parse appends to this list, so calling it twice lists
     * each chunk twice.
     */
    private List<Chunk> chunks = new ArrayList<Chunk>();

    public RtmfpMessage() {
    }

    public RtmfpMessage(byte[] data) {
        this.data = data;
        this.parser = new PacketBuffer(data, data.length);
    }

    public void addChunk(Chunk chunk) {
        chunks.add(chunk);
    }

    public String describe() {
        StringBuffer sb = new StringBuffer();
        // data.length throws NullPointerException on an instance made with the no-argument
        // constructor.
        sb.append("RTMFP message. Length:" + data.length + "\n");
        for (Chunk chunk : chunks) {
            sb.append(chunk.describe() + "\n");
        }
        sb.append("\n");
        sb.append(HexUtil.dump(HexUtil.toHexString(data)));
        return sb.toString();
    }

    @Override
    public String toString() {
        return this.describe();
    }

    public void parse() {
        PacketBuffer buffer = new PacketBuffer(data, data.length);
        byte[] sessIdBuf = buffer.readBytes(12);
        SessionIdChunk sessIdChunk = new SessionIdChunk(0, sessIdBuf);
        this.addChunk(sessIdChunk);
        // The session-id chunk already holds bytes 0 to 11, yet the position goes back to 4 rather
        // than on from 12 before the encrypted part is taken.
        buffer.setPosition(4);
        byte[] encryptedPayload = buffer.toByteArray();
        EncryptedChunk encryptedChunk = new EncryptedChunk(buffer.getPosition(), encryptedPayload);
        this.addChunk(encryptedChunk);
    }
}
