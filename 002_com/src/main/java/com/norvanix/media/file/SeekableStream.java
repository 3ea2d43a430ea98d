package com.norvanix.media.file;

/**
 * Basic interface of streams that support
 * seeking.
 */
public interface SeekableStream {

    /**
     * Determine if the stream supports seek operations
     *
     * @return true if seek operation is supported
     */
    public boolean isSeekable();

    /**
     * Retrieve stream length
     *
     * @return Stream length
     */
    public long getLength();

    /**
     * Get current position in the stream
     *
     * @return position in the stream
     */
    public long getPosition();

    /**
     * Set stream position
     *
     * @param pos position in the stream to seek
     * @return position after seek
     */
    public long seek(long pos);
}
