package com.norvanix.server.rtmp.rtmp;

import java.util.concurrent.ThreadLocalRandom;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Pieces of the plain RTMP handshake: version byte 3 and 1536-byte blocks of time, zero version
 * and random bytes; each side echoes the other's block.
 */
public final class Handshake {

    public static final int VERSION = 3;
    public static final int BLOCK_SIZE = 1536;

    private Handshake() {
    }

    /**
     * @return C0+C1 or S0+S1: the version byte and a fresh block
     */
    public static ChannelBuffer versionAndBlock() {
        // 1 + 1536 bytes: the version, then the block.
        ChannelBuffer out = ChannelBuffers.buffer(1 + BLOCK_SIZE);
        out.writeByte(VERSION);
        out.writeBytes(block());
        return out;
    }

    public static byte[] block() {
        byte[] block = new byte[BLOCK_SIZE];
        ThreadLocalRandom.current().nextBytes(block);
        // Seconds since the epoch, cut to 32 bits, go into the first four bytes big endian.
        int time = (int) (System.currentTimeMillis() / 1000);
        block[0] = (byte) (time >> 24);
        block[1] = (byte) (time >> 16);
        block[2] = (byte) (time >> 8);
        block[3] = (byte) time;
        // Bytes 4 to 7 are the zero field. The remaining 1528 bytes stay random.
        for (int i = 4; i < 8; i++) {
            block[i] = 0;
        }
        return block;
    }
}
