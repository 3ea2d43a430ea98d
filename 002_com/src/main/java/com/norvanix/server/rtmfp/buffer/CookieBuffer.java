package com.norvanix.server.rtmfp.buffer;

/**
 * Writing buffer for handshake cookies and assembled message data.
 */
public class CookieBuffer extends PacketBuffer {

    public CookieBuffer(byte[] data) {
        // Starts with length 0, so the buffer holds only what is appended, whatever the array's
        // size.
        super(data, 0);
    }

    public void append(byte[] bytes) {
        writeBytes(bytes);
    }

    public void writeData(byte[] bytes) {
        writeBytes(bytes);
    }
}
