/*
 * Holds a payload in a fixed-size byte array. The stream writes into that array and the AMF writer
 * encodes values onto the stream, so the stream's position marks how many bytes are filled.
 * toBuffer and viewAt build readers over the array, passing that position along. The closed flag
 * only records a state for callers to query.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.amf.AMFWriter;
import com.norvanix.server.rtmfp.io.BinaryStream;
import com.norvanix.server.rtmfp.io.ByteReader;
import com.norvanix.server.rtmfp.util.HexUtil;

public class FlowBuffer {

    public static final byte TYPE_NULL = 0x00;
    public static final int TYPE_ONE = 0x01;
    public static final int TYPE_FOUR = 0x04;
    public static final byte TYPE_EIGHT = 0x08;
    public static final byte TYPE_NINE = 0x09;
    public static final int TYPE_SEVENTEEN = 0x11;
    public static final byte TYPE_TWENTY = 0x14;
    public static final byte TYPE_FIFTEEN = 0x0F;


    /**
     * Allocated once at the constructor's size; the buffer never grows.
     */
    private final byte[] data;

    protected AMFWriter writer;

    protected BinaryStream stream;

    /**
     * volatile, so a close marked on one thread is visible to isClosed on another.
     */
    private volatile boolean closed = false;

    protected FlowBuffer(int size) {
        this.data = new byte[size];
        this.stream = new BinaryStream(data);
        this.writer = new AMFWriter(stream);
    }

    public int getPosition() {
        return stream.getPosition();
    }

    public ByteReader toBuffer() {
        return new ByteReader(data, getPosition());
    }

    /**
     * Builds the same reader as toBuffer, with its read position moved to index so a later part of
     * the written payload can be read.
     */
    public ByteReader viewAt(int index) {
        ByteReader byteBuffer = new ByteReader(data, getPosition());
        byteBuffer.setPosition(index);
        return byteBuffer;
    }

    @Override
    public String toString() {
        byte[] bytes = toBuffer().toByteArray();
        // The size shown is the full written length; the hex text comes from HexUtil.toHex with a
        // limit argument of 100.
        return String.format("size: %d, hex:%s", bytes.length, HexUtil.toHex(bytes, 100));
    }

    public AMFWriter getWriter() {
        return writer;
    }

    public void setWriter(AMFWriter writer) {
        this.writer = writer;
    }

    public BinaryStream getStream() {
        return stream;
    }

    /**
     * toBuffer and viewAt still read the array allocated in the constructor and take only the
     * position from the replacement stream.
     */
    public void setStream(BinaryStream stream) {
        this.stream = stream;
    }

    public void markClosed() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
