package com.norvanix.media.file;

import java.nio.ByteBuffer;

/**
 * Generic interface for writers that can 
 * seek in the stream during write.
 */
public interface SeekableWriter extends SeekableStream {

    /**
     * Writes the specified byte to this stream
     * @param b byte to be written
     * @return number of bytes written
     */
    public int write(byte b);

    /**
     * Writes data buffer to the stream starting at current position
     *
     * @param data data buffer to write
     * @return number of bytes written
     */
    public int write(ByteBuffer data);
}
