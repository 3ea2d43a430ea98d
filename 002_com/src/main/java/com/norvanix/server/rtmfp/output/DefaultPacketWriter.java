package com.norvanix.server.rtmfp.output;

/**
 * Packet writer that grows from a packet-sized array.
 */
public class DefaultPacketWriter extends PacketWriter {

    /**
     * Starting size of the backing array in bytes. Each writer gets its own array.
     */
    private static final int INITIAL_SIZE = 1192;

    public DefaultPacketWriter() {
        super(new byte[INITIAL_SIZE]);
    }
}
