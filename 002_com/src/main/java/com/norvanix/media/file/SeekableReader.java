package com.norvanix.media.file;

import java.nio.ByteBuffer;

/**
 * Generic interface for readers that can
 * seek in the stream during reading.
 */
public interface SeekableReader extends SeekableStream {

    /**
     * Reads a byte of data from this stream
     * @return byte read from this stream
     */
    public byte readByte();
    
    /**
     * Reads up to data.remaining() bytes of data
     * from this stream into a buffer.
     *
     * @param data buffer to where to read data
     * @return number of bytes actually read
     */
    public int read(ByteBuffer data);

    /**
     * Skips <code>n</code> bytes data
     * @param n the number of bytes to be skipped
     * @return actual number of bytes skipped
     */
    public long skip(long n);
}
