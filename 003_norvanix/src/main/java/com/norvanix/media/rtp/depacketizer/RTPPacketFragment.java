package com.norvanix.media.rtp.depacketizer;

/**
 * A slice of a buffer holding part of a depacketized frame: the bytes from offset up to
 * offset + len. The length may be cut down when the frame is trimmed.
 */
public class RTPPacketFragment {

    private final byte[] buffer;
    private final int offset;
    private int len;

    /**
     * Holds the caller's buffer itself, so reusing that buffer changes this fragment.
     */
    public RTPPacketFragment(byte[] buffer, int offset, int len) {
        this.buffer = buffer;
        this.offset = offset;
        this.len = len;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return offset;
    }

    public int getLen() {
        return len;
    }

    /**
     * The caller keeps offset + len within the buffer's length.
     */
    public void setLen(int len) {
        this.len = len;
    }
}
