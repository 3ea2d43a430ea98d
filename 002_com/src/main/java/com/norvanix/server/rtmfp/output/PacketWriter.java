package com.norvanix.server.rtmfp.output;

import com.norvanix.server.rtmfp.io.BinaryStream;

/**
 * Stream that an RTMFP message is written to.
 */
public class PacketWriter extends BinaryStream {

    /**
     * Writing starts at the front of the array with a length of zero, as in BinaryStream.
     */
    public PacketWriter(byte[] data) {
        super(data);
    }
}
